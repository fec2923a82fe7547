/*
 * Upload constants: the target URL and the name of the field that carries the file.
 */
package com.selrador.upload;

public final class UploadConfig {
    public static final String UPLOAD_URL = "";
    public static final String FILE_FIELD_NAME = "file";

    private UploadConfig() {
    }
}
