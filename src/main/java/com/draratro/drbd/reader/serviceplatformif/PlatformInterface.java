package com.draratro.drbd.reader.serviceplatformif;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.settings.ContentItem;

import java.util.Map;

/**
 * Callbacks the reader core uses to reach its host app. Through it the host supplies storage
 * paths, the partition name, a device ID and network state. The host also sets the download size
 * limits, which per the method docs are in bytes. In return it hears about download progress and
 * completion, book database updates, returned books, status changes, DRM errors and DRM corruption
 * checks. The drm_params map is untyped, so its key and value types are fixed only by the
 * implementation.
 */
public interface PlatformInterface {

    /**
     * @brief get content storage path (non-persistence)
     * @return a full file path
     */
    String getReaderTempPath();

    /**
     * @brief get content storage path (persistence)
     * @return a full file path
     */
    String getReaderContentPath();

    /**
     * @brief get content partition name
     */
    String getReaderContentPartitions();

    /**
     * @brief get unique device ID
     * @return a string
     */
    String getDeviceID();


    /**
     * @brief double book check by url
     * @return true if double book, else false
     * @param url content url.
     */
    boolean checkDoubleBookByUrl(String url);


    /**
     * callback when ReaderService is connected.
     */
    void onReaderServiceConnected();

    /**
     * callback when ReaderService is disconnected.
     */
    void onReaderServiceDisconnected();


    /**
     * @brief update the book database entry of a content.
     * @param contentId
     * @param fullPath
     * @param isFixed
     * @param errorType
     * @param license
     * @param contentMetadata
     */
    void updateBookDB(String contentId, String fullPath, boolean isFixed, AdobeErrorType errorType, 
            String license, String contentMetadata);

    /**
     * @brief callback when downloading is complete.
     * @param contentId
     * @param fullPath
     * @param isFixed
     * @param errorType
     * @param license
     * @param contentMetadata
     */
    void onDownloadComplete(String contentId, String fullPath, boolean isFixed, AdobeErrorType errorType, 
            String license, String contentMetadata);


    /**
     * @brief callback for download progress.
     * @param contentId
     * @param progress
     */
    void onDownloadProgress(String contentId, int progress);

    /**
     * @brief callback when a DRM error occurs.
     * @param errorCode
     */
    void onDrmError(int errorCode);

    /**
     * @brief check for a DRM corruption for the specified book.
     * @param rmsdk_error a RMSDK error code.
     * @param drm_params DRM parameters.
     */
    void checkForDrmCorruption(int rmsdk_error, Map drm_params);

    /**
     * @brief final return book process when remove book.
     * @param contentId   a valid contentId.
     * @param fullPath    a valid file path.
     * @param isFixed     if this book is Fix Layout Book ?.
     */
    void returnBookComplete(String contentId, String fullPath, boolean isFixed);

    /**
     * @brief update status of a book.
     * @param contentId   a valid contentId.
     * @param status      CONST char string.
     * @param isFixed     if this book is Fix Layout Book ?.
     */
    void updateStatus(String contentId, String status, boolean isFixed);

    /**
     * @brief check current network strength.
     * @return true if strength is good.
     */
    boolean isNetworkAvailable();

    /**
     * @brief check current phone mobile network strength.
     * @return true if strength is good.
     */
    boolean isMobileNetworkConnected();


    /**
     * @brief get maximum allow download size of Mobile network.
     * @return size of bytes.
     */
    long getMobileNetworkDownloadLimitSizeBytes();


    /**
     * @brief get maximum allow download size of Phone Content network.
     * @return size of bytes.
     */
    long getContentDownloadLimitSizeBytes();


    /**
     * @brief update the system configuration.
     * @param item
     */
    void updateSystemConfig(ContentItem item);

}
