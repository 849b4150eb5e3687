package com.evvivio.webtop.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/** Walks the parts of a multipart request, saving each uploaded file to a temporary file. */
public class MultipartIterator {

    private final File tempDir;
    private final Iterator<FileItem> items;

    /** Parses the request; parts larger than bufferSize are buffered on disk, the whole request may not exceed maxSize. */
    public MultipartIterator(HttpServletRequest request, int bufferSize, long maxSize, String tempPath) throws Exception {
        this.tempDir = (tempPath == null) ? null : new File(tempPath);
        DiskFileItemFactory factory = new DiskFileItemFactory(bufferSize, tempDir);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(maxSize);
        this.items = upload.parseRequest(request).iterator();
    }

    /** Returns the next part, or null when there are no more. */
    public MultipartElement getNextElement() throws Exception {
        if (!items.hasNext()) return null;
        FileItem item = items.next();
        try {
            if (item.isFormField()) return new MultipartElement(false, null, null);
            String fileName = FilenameUtils.getName(item.getName());
            if (fileName == null || fileName.isEmpty()) return new MultipartElement(true, fileName, null);
            File file = File.createTempFile("upload", ".tmp", tempDir);
            try (InputStream is = item.getInputStream()) {
                Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                file.delete();
                throw ex;
            }
            return new MultipartElement(true, fileName, file);
        } finally {
            item.delete();
        }
    }
}
