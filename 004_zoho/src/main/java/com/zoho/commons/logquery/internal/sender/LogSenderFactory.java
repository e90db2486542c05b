/*
 * Maps an upload type to the sender singleton for it. FILE gets the file sender, while ZQUEUE and
 * any other value fall through to the queue sender.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

public class LogSenderFactory {
    public static LogSender getInstance(LQConstants.ProjectUploadType type) throws LQException {
        switch (type) {
            case FILE:
                return FileSender.getInstance();
            case ZQUEUE:
            default:
                return ZQueueSender.getInstance();
        }
    }
}
