/*
 * Serves Method Monitor data as JSON over two internal GET endpoints: a file listing and the tree
 * for one named file. doGet picks the handler by exact request URI. Each handler reads from the
 * shared "public" CommonBeanImpl in production, or from local files through MMReader otherwise,
 * and streams the JSON into the response writer.
 */
package com.zoho.commons.methodmonitor.req.handler;

import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.io.MMReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MethodMonitorServlet extends HttpServlet
{

    private static final Logger LOGGER = Logger.getLogger(MethodMonitorServlet.class.getName());

    /**
     * The switch matches the whole URI string exactly, so a URI carrying a context path, a
     * trailing slash or a different case falls to the 404 branch.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String reqUri = req.getRequestURI();

        switch (reqUri)
        {
            case "/_mm/internal/getMMTree":
                getMMTree(req, resp);
                break;

            case "/_mm/internal/getMMFiles":
                try
                {
                    getMMFiles(req, resp);
                }
                catch (Exception e)
                {
                    // Checked exceptions from getMMFiles are wrapped unchecked, because doGet only
                    // declares IOException.
                    throw new RuntimeException(e);
                }
                break;

            default:
                resp.sendError(404);
        }
    }

    /**
     * In production the listing is filtered to one owner ZUID. Outside production the local
     * directory listing is returned unfiltered.
     */
    public void getMMFiles(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        response.setContentType("APPLICATION/JSON");
        JSONArray responseArray = new JSONArray();
        if(MMThreadLocal.isProduction())
        {
            // When sharedZuid is absent, the caller's own ZUID from the request is used. A
            // non-numeric value makes Long.valueOf throw NumberFormatException, which reaches
            // doGet's wrapper.
            String zuidString = request.getParameter("sharedZuid");
            Long zuid;
            if(Objects.isNull(zuidString))
            {
                zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
            }
            else
            {
                zuid = Long.valueOf(zuidString);
                // A shared ZUID lists files only for the caller it names.
                if(zuid != MethodMonitorZUIDConstructor.getInstance().getZUID(request))
                {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            List<ObjectInfo> objectList = null;
            try
            {
                objectList = CommonBeanImpl.getInstance("public").getMMFiles();
            } catch (Exception e)
            {
                // The failure is logged here and rethrown, so the request fails rather than
                // returning an empty array.
                LOGGER.log(Level.SEVERE, e.getMessage(),e);
                throw e;
            }

            if(Objects.nonNull(objectList))
            {
                for (ObjectInfo object : objectList)
                {
                    String metaDataString = object.getAdditionalMetaData();
                    // Each object's additional metadata must be a JSON object string. An invalid
                    // string, or an "owner" that is missing or not numeric, throws and aborts the
                    // whole listing.
                    JSONObject metaObject = new JSONObject(metaDataString);
                    if (metaObject != null)
                    {
                        long owner = metaObject.getLong("owner");
                        // For example, metadata with owner 42 is included only when zuid is also
                        // 42; every other entry is skipped.
                        if (owner == zuid)
                        {
                            // The storage object key and creation time are added to the returned
                            // metadata copy.
                            metaObject.put("fileName", object.getObjectKey());
                            metaObject.put("requestedAt", object.getCreatedAt().toString());
                            responseArray.put(metaObject);
                        }
                    }
                }
            }
        }
        else
        {
            responseArray = MMReader.getMMFilesFromLocalDirectory();
        }

        // Closing the BufferedWriter flushes it and also closes the response writer.
        try (Writer writer = new BufferedWriter(response.getWriter()))
        {
            responseArray.write(writer);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred in fetching MMFiles",e);
            throw e;
        }
    }

    public void getMMTree(HttpServletRequest request, HttpServletResponse response)
    {
        // The "key" parameter goes unchanged to the reader and is null when the parameter is
        // absent.
        String fileName = request.getParameter("key");
        try
        {
            JSONObject treeObject = null;
            if(MMThreadLocal.isProduction())
            {
                treeObject = CommonBeanImpl.getInstance("public").getMMTree(fileName);
            }
            else
            {
                treeObject = MMReader.getTreeJSON(fileName);
            }
            response.setContentType("APPLICATION/JSON");
            try (Writer writer = new BufferedWriter(response.getWriter()))
            {
                treeObject.write(writer);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred in fetching MMTree",e);
        }
    }
}
