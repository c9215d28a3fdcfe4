/*
 * Lists the error categories an activation client can report through
 * ActivationService.getErrorType. ActivationException starts its error type at
 * NothingToSeeMoveAlong.
 */
package com.draratro.drbd.reader.activation;

public enum AdobeErrorType
{

    NothingToSeeMoveAlong,
    NotConnectedToTheInternet,
    AuthenticationFailed,
    GeneralSystemFailure,
    ServersNotAvailable,
    StoreDownForMaintenance,
    SignInUnsuccessful,
    DeauthorizationWarning,
    ClientHasBeenSuspended,
    TooManyActivations,
    OtherAdobeError,
    Canceled,
    AuthorizedByAnotherUser,
    LicFulfilledByAnotherUser,
    NetworkReadPosSyncFailed,
    NetworkMarkupSyncFailed;
}
