/*
 * Two enums of error codes: DocumentOpenErrors for failures when a document is opened, including
 * several DRM states, and DocumentRenderErrors for rendering failures. Each list begins with None.
 */
package com.draratro.drbd.reading2.android;

public class ReaderErrors {
    public static enum DocumentOpenErrors {
        None, NoLayout, InvalidLayout, NoFilePathSpecified, BadPassword, PasswordRequired, FileNotFound,

        UnsupportedFileType,
        
        DrmUnknownError,
        DrmExpired,
        DrmBusy,
        DrmCorrupted,

        CannotCreateNavigator,
        BadStream,

        NoMetadata,

        InternalError, Unknown,

        DrmUserNotActivated
    }

    public static enum DocumentRenderErrors {
        None, PluginFailed, InvalidDimensions, NoMemory, NoBuffer, ViewNotPopulated
    }
}
