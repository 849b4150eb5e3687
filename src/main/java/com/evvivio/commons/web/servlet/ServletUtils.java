package com.evvivio.commons.web.servlet;

import com.evvivio.commons.LangUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/** Request parameter, response writing and dispatching helpers for servlets. */
public class ServletUtils {

    /** Returns the parameter (or null); a required parameter that is missing or empty raises an exception. */
    public static String getStringParameter(HttpServletRequest request, String name, boolean required) throws Exception {
        String value = request.getParameter(name);
        if (required && (value == null || value.isEmpty())) {
            throw new Exception("Parameter '" + name + "' is required");
        }
        return value;
    }

    /** Returns the parameter, or the default when it is missing. */
    public static String getStringParameter(HttpServletRequest request, String name, String defaultValue) {
        String value = request.getParameter(name);
        return (value == null) ? defaultValue : value;
    }

    /** Returns the parameter as an Integer, or the default when it is missing, blank or not a number. */
    public static Integer getIntParameter(HttpServletRequest request, String name, Integer defaultValue) {
        String value = request.getParameter(name);
        if (value == null || value.trim().isEmpty()) return defaultValue;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Returns the parameter as an Integer (null when missing and not required); bad numbers raise an exception. */
    public static Integer getIntParameter(HttpServletRequest request, String name, boolean required) throws Exception {
        String value = getStringParameter(request, name, required);
        if (value == null || value.trim().isEmpty()) return null;
        return Integer.valueOf(value.trim());
    }

    /** Returns the parameter as a boolean ("true"/"false"), or the default. */
    public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean defaultValue) {
        return LangUtils.value(request.getParameter(name), defaultValue);
    }

    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static void writeContent(HttpServletResponse response, ByteArrayOutputStream content, String contentType) throws IOException {
        response.setContentType(contentType);
        response.setContentLength(content.size());
        OutputStream out = response.getOutputStream();
        content.writeTo(out);
        out.flush();
    }

    /** Sends the stream as a file, inline or as an attachment; the stream is not closed. */
    public static void writeFileStream(HttpServletResponse response, String fileName, InputStream is, Boolean download) throws IOException {
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) contentType = "application/octet-stream";
        response.setContentType(contentType);
        String disposition = Boolean.TRUE.equals(download) ? "attachment" : "inline";
        String safeName = fileName.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
        response.setHeader("Content-Disposition", disposition + "; filename=\"" + safeName + "\"");
        OutputStream out = response.getOutputStream();
        IOUtils.copy(is, out);
        out.flush();
    }

    /** Redirects the client to the URL of this same request. */
    public static void redirectRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getRequestURI();
        String query = request.getQueryString();
        if (query != null) url += "?" + query;
        response.sendRedirect(url);
    }

    public static void setHtmlContentType(HttpServletResponse response) {
        response.setContentType("text/html;charset=UTF-8");
    }

    /** Forwards the request to the servlet with the given name. */
    public static void forwardRequest(HttpServletRequest request, HttpServletResponse response, String servletName) throws ServletException, IOException {
        RequestDispatcher dispatcher = request.getServletContext().getNamedDispatcher(servletName);
        if (dispatcher == null) throw new ServletException("No servlet named '" + servletName + "'");
        dispatcher.forward(request, response);
    }
}
