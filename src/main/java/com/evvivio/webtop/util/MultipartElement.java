package com.evvivio.webtop.util;

import java.io.File;

/** One part of a multipart request: a form field or an uploaded file saved to a temporary file. */
public class MultipartElement {

    private final boolean isFile;
    private final String fileName;
    private final File file;

    MultipartElement(boolean isFile, String fileName, File file) {
        this.isFile = isFile;
        this.fileName = fileName;
        this.file = file;
    }

    public boolean isFile() {
        return isFile;
    }

    /** Base name of the uploaded file (null for form fields). */
    public String getFileName() {
        return fileName;
    }

    /** Temporary file holding the upload (null for form fields and empty file inputs); the caller deletes it. */
    public File getFile() {
        return file;
    }
}
