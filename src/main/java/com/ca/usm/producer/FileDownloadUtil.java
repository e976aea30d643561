/*
 * Turns an XML description of server-side files into an HTTP file download.
 * getContentDispositionNode finds the first contentDispositionAsAttachmentInfo element.
 * processResponseBasedOnContentDispositionInfo then reads its filesInfo/file children into one map
 * per file, holding the path, the delete flag and the display name. modifyResponse sends a single
 * file as an attachment, or zips several files through zipFiles into one archive and sends that;
 * both paths stream bytes with serveFileToResponseOutputStream. Each successful send also sets a
 * cookie that echoes a token request parameter, and any failure that reaches the catch ends in a
 * 404.
 */
package com.ca.usm.producer;

import com.ca.usm.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileDownloadUtil
{
    /**
     * Element names expected in the document, nested as contentDispositionAsAttachmentInfo, then
     * filesInfo, then file, then filePath, deleteAfterUse and fileDisplayName; matching is exact
     * and case-sensitive.
     */
    public static final String CONTENT_DISPOSITION_NODE_TAG_NAME = "contentDispositionAsAttachmentInfo";
    public static final String FILES_INFO = "filesInfo";
    public static final String FILE = "file";
    public static final String FILE_PATH = "filePath";
    public static final String DELETE_AFTER_USE = "deleteAfterUse";
    public static final String FILE_DISPLAY_NAME = "fileDisplayName";
    /**
     * Request parameter whose value is copied into the cookie named on the next line on each
     * successful send.
     */
    public static final String DOWNLOAD_TOKEN = "download_token_value_id";
    public static final String DOWNLOAD_TOKEN_COOKIE = "fileDownloadToken";
    private static final Log log = LogFactory.getLog(FileDownloadUtil.class);

    /**
     * Picks the branch in modifyResponse: ZIP for more than one file, XML for exactly one. The
     * stored string does not go into the Content-Type header; each branch sets that header
     * literally.
     */
    public static enum ContentType
    {
        XML("xml"), ZIP("zip");
        String contentType;

        private ContentType(String cType)
        {
            contentType = cType;
        }

        public String getContentType()
        {
            return contentType;
        }
    }

    /**
     * Searches the whole document, not just the root's children, and returns the first match in
     * document order, or null when there is none. A null must not be passed on, since processing
     * starts with node.getFirstChild().
     */
    public static Node getContentDispositionNode(Document document)
    {
        Node node = null;
        NodeList nodesList = document.getElementsByTagName(CONTENT_DISPOSITION_NODE_TAG_NAME);
        if (nodesList != null && nodesList.getLength() != 0)
            node = nodesList.item(0);
        return node;
    }

    /**
     * Every filesInfo element and every file element under the node is gathered into one list, in
     * document order; other element names at either level are skipped.
     */
    public static void processResponseBasedOnContentDispositionInfo(HttpServletRequest request, HttpServletResponse response, Node node) throws IOException, Exception
    {
        Node child = node.getFirstChild();
        Node fileNode, fileInfo;
        Map<String, String> fileParamMap = new HashMap<String, String>();
        List<Map<String, String>> filesInfo = new ArrayList<Map<String, String>>();
        while (child != null)
        {
            Node nextChild = child.getNextSibling();
            if (child.getNodeName().equals(FILES_INFO))
            {
                Node filesInfoNode = child;
                fileNode = filesInfoNode.getFirstChild();

                while (fileNode != null)
                {
                    Node nextFileNode = fileNode.getNextSibling();
                    if (fileNode.getNodeName().equals(FILE))
                    {
                        // A fresh map per file element, so values from one file never carry into
                        // the next.
                        fileParamMap = new HashMap<String, String>();

                        fileInfo = fileNode.getFirstChild();
                        while (fileInfo != null)
                        {
                            Node fileNextInfo = fileInfo.getNextSibling();
                            if (fileInfo.getNodeName().equals(FILE_PATH))
                            {
                                // The value is read two levels down, from the element's first
                                // child's first child, so the text must sit inside one more
                                // element, for example filePath holding an element that contains
                                // /tmp/a.xml. Text placed directly inside filePath is ignored
                                // because a text node has no children; the two branches below
                                // follow the same rule.
                                if (fileInfo.getFirstChild() != null && fileInfo.getFirstChild().getFirstChild() != null)
                                    fileParamMap.put(FILE_PATH, fileInfo.getFirstChild().getFirstChild().getNodeValue());
                            }
                            else if (fileInfo.getNodeName().equals(DELETE_AFTER_USE))
                            {
                                if (fileInfo.getFirstChild() != null && fileInfo.getFirstChild().getFirstChild() != null)
                                    fileParamMap.put(DELETE_AFTER_USE, fileInfo.getFirstChild().getFirstChild().getNodeValue());
                            }
                            else if (fileInfo.getNodeName().equals(FILE_DISPLAY_NAME))
                            {
                                if (fileInfo.getFirstChild() != null && fileInfo.getFirstChild().getFirstChild() != null)
                                    fileParamMap.put(FILE_DISPLAY_NAME, fileInfo.getFirstChild().getFirstChild().getNodeValue());
                            }
                            fileInfo = fileNextInfo;
                        }

                        // A file without a usable path is dropped; a missing display name or
                        // delete flag is accepted here.
                        if (fileParamMap.containsKey(FILE_PATH) && fileParamMap.get(FILE_PATH) != null)
                            filesInfo.add(fileParamMap);
                    }
                    fileNode = nextFileNode;
                }
            }
            child = nextChild;
        }

        // When no file is usable the client gets a 404 instead of an empty body.
        if (filesInfo.size() > 0)
            modifyResponse(request, response, filesInfo);
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public static void modifyResponse(HttpServletRequest request, HttpServletResponse response, List<Map<String, String>> filesInfo) throws IOException
    {
        Iterator<Map<String, String>> filesInfoItr = filesInfo.iterator();

        ContentType currentContentType;
        // Two or more files go out as one archive; a single file is sent as text/xml whatever its
        // real content.
        if (filesInfo.size() > 1)
            currentContentType = ContentType.ZIP;
        else
            currentContentType = ContentType.XML;

        // setHeader replaces any earlier value, so these two headers go out empty instead of
        // carrying values set before this point.
        response.setHeader("Pragma", "");
        response.setHeader("Cache-Control", "");

        try
        {
            Map<String, String> currentFileInfo;
            String contentDisposition;
            String downloadTokenVal;
            switch (currentContentType)
            {
            case ZIP:
            {
                File zipFile;
                String zipFilePath = "";
                String zipDisplayName = "";
                while (filesInfoItr.hasNext())
                {
                    currentFileInfo = filesInfoItr.next();
                    // Only the first file sets these names, by replacing its last extension with
                    // .zip: path /tmp/r1.xml becomes /tmp/r1.zip and display name Report.xml
                    // becomes Report.zip. A path or display name without a dot makes substring
                    // throw, and the catch below turns that into a 404.
                    if (Util.isEmpty(zipFilePath))
                    {
                        zipFilePath = currentFileInfo.get(FILE_PATH).substring(0, currentFileInfo.get(FILE_PATH).lastIndexOf('.')) + ".zip";
                        zipDisplayName = currentFileInfo.get(FILE_DISPLAY_NAME).substring(0, currentFileInfo.get(FILE_DISPLAY_NAME).lastIndexOf('.')) + ".zip";
                    }
                }
                zipFile = zipFiles(filesInfo, zipFilePath);
                response.setContentType("application/zip");
                contentDisposition = "attachment;filename=" + zipDisplayName;
                // zipFiles returns a File even when zipping failed, but in that case it has
                // already deleted the file, so exists() is false and the exception below leads to
                // a 404.
                if (zipFile.exists() && zipFile.isFile() && zipFile.canRead())
                {
                    response.setContentLength((int) zipFile.length());
                    response.setHeader("Content-Disposition", contentDisposition);
                    // If the request lacks the token parameter, the cookie value is null.
                    downloadTokenVal = request.getParameter(FileDownloadUtil.DOWNLOAD_TOKEN);
                    response.addCookie(new Cookie(FileDownloadUtil.DOWNLOAD_TOKEN_COOKIE, downloadTokenVal));
                    serveFileToResponseOutputStream(zipFile, response.getOutputStream());

                    if (zipFile.delete())
                        log.info("Zip file with following path is successfully deleted: " + zipFile.getPath());
                    else
                        log.error("Unable to delete zip file with following path: " + zipFile.getPath());

                    // In the archive case each source file is deleted after sending, whatever its
                    // deleteAfterUse value says.
                    Iterator<Map<String, String>> filesItr = filesInfo.iterator();
                    while (filesItr.hasNext())
                    {
                        File currentFile = new File(filesItr.next().get(FILE_PATH));
                        if (currentFile.delete())
                            log.info("Temporary file with following path is successfully deleted: " + currentFile.getPath());
                        else
                            log.error("Unable to delete temporary file with following path: " + currentFile.getPath());
                    }
                }
                else
                {
                    throw new Exception("Problem occurred while accessing zip file");
                }
            }
            break;
            case XML:
                response.setContentType("text/xml; charset=utf-8");
                // This loop runs once, since this branch is only taken for a list of exactly one
                // file.
                while (filesInfoItr.hasNext())
                {
                    currentFileInfo = filesInfoItr.next();
                    contentDisposition = "attachment;filename=" + currentFileInfo.get(FILE_DISPLAY_NAME);
                    File file = new File(currentFileInfo.get(FILE_PATH));
                    if (file.exists() && file.isFile() && file.canRead())
                    {
                        response.setContentLength((int) file.length());
                        response.setHeader("Content-Disposition", contentDisposition);
                        downloadTokenVal = request.getParameter(FileDownloadUtil.DOWNLOAD_TOKEN);
                        response.addCookie(new Cookie(FileDownloadUtil.DOWNLOAD_TOKEN_COOKIE, downloadTokenVal));
                        serveFileToResponseOutputStream(file, response.getOutputStream());

                        // Only the value true, in any letter case, deletes the file; a missing
                        // flag parses as false and the file is kept.
                        if (Boolean.parseBoolean(currentFileInfo.get(DELETE_AFTER_USE)))
                        {
                            if (file.delete())
                                log.info("File with following path is successfully deleted: " + file.getPath());
                            else
                                log.error("Unable to delete file with following path: " + file.getPath());
                        }
                    }
                    else
                    {
                        throw new Exception("Problem occurred while accessing xml file");
                    }
                }
                break;
            default:
                throw new Exception("Improper contenttype being processed");
            }
        }
        catch (Exception e)
        {
            // Each failure above, including a missing or unreadable file and any runtime
            // exception, is logged by its message only and answered with 404.
            log.error(e.getMessage());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Copies the file in 8 KiB chunks. Read or write errors are logged and thrown again, so the caller
     * can tell a partial copy from a full one. Only the input stream is closed here, and the
     * output is left open.
     */
    public static void serveFileToResponseOutputStream(File file, OutputStream os) throws IOException
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            // read returns -1 at end of file, which ends the loop.
            while ((bytesRead = fis.read(buffer)) > 0)
            {
                os.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException ex)
        {
            log.error("Error occurred while serving the file", ex);
            throw ex;
        }
        finally
        {
            // Runs after a rethrow too, so the file handle is released when a copy fails.
            if (fis != null)
                fis.close();
        }
    }

    /**
     * Writes one entry per file, named by its display name, into a new file at zipFilePath,
     * replacing any file already there. Any failure, such as two files sharing a display name, is
     * logged, and the partial file is closed and deleted before the File is returned.
     */
    private static File zipFiles(List<Map<String, String>> filesInfo, String zipFilePath)
    {
        byte[] buffer = new byte[1024];
        File zipFile = null;
        FileOutputStream fout = null;
        ZipOutputStream zout = null;
        FileInputStream fin = null;
        try
        {
            zipFile = new File(zipFilePath);
            fout = new FileOutputStream(zipFile);

            zout = new ZipOutputStream(fout);

            Iterator<Map<String, String>> filesInfoItr = filesInfo.iterator();
            Map<String, String> fileInfo = new HashMap<String, String>();
            while (filesInfoItr.hasNext())
            {
                fileInfo = filesInfoItr.next();
                log.debug("Adding file: " + fileInfo.get(FILE_PATH));
                // Each entry is named by the file's display name, so the archive holds flat names,
                // not server paths. A missing display name makes ZipEntry throw, and the whole
                // archive is then discarded.
                fin = new FileInputStream(fileInfo.get(FILE_PATH));
                zout.putNextEntry(new ZipEntry(fileInfo.get(FILE_DISPLAY_NAME)));

                int bytesRead = 0;
                while ((bytesRead = fin.read(buffer)) > 0)
                {
                    zout.write(buffer, 0, bytesRead);
                }
                zout.closeEntry();
                fin.close();
            }
            // Closing the zip stream writes the archive's central directory and closes the
            // underlying file stream; without this step the file would not be a readable archive.
            zout.close();
        }
        catch (Exception e)
        {
            log.error("Failed to zip files into file :" + zipFilePath + ": Error message :" + e.getMessage());
            // Streams are closed inner to outer. fin is either the stream of the file that failed
            // or the one already closed, and closing a FileInputStream a second time has no
            // effect.
            closeQuietly(fin);
            closeQuietly(zout);
            closeQuietly(fout);
            if (zipFile != null && zipFile.exists() && !zipFile.delete())
                log.error("Unable to delete zip file with following path: " + zipFilePath);
        }

        return zipFile;
    }

    /**
     * A null argument is ignored, and an IOException on close is only logged at debug level, so
     * cleanup inside a catch block cannot replace the original error.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            log.debug("Unable to close stream: " + e.getMessage());
        }
    }
}
