/*
 * Lists the outcomes an activation attempt can report, from success and association results
 * through account, device, network, clock and server failures. ActivationException and
 * ActivationService hand these values back to callers.
 */
package com.draratro.drbd.reader.activation;

public enum ActivationStatus
{

    AllGood,
    AssociationSucceeded,
    DisassociationSucceeded,
    NeedIdPw,
    NeedAdobeIdPw,
    BadIdOrPw,
    NeedReLogin,
    ReloginDeviceAlreadyAssociated,
    DeviceAlreadyAssociated,
    DeviceAssociatedToAnotherUser,
    DeviceNotAssociatedToAnyUser,
    Suspended,
    MarkedAsLost,
    TooManyActivations,
    SystemError,
    /**
     * ActivationException uses UnknownError as its default status.
     */
    UnknownError,
    StoreDown,
    ExpectedCodes,
    NoInternet,
    NeedAuthToken,
    AccountLocked,
    BookExpired,
    InernalContentsServerError,
    IllegalMbbsRequestParameters,
    ClockError,
    AirplaneModeOn,
    DeauthorizedByOtherUser,
    SSLPeerUnverified,
    AuthFailed;
}
