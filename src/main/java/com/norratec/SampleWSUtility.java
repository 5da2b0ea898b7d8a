/*
 * Entry points that each build one WebServiceWrapper request and start it: a REST GET for data, a
 * streamed file upload, and an image download into a local file. Each tags its request's callback
 * data with a different "action" value: "data", "file" or "image".
 */
package com.norratec;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SampleWSUtility {
    public static void fetchContent(String fetchURL, Handler handler, Context context) {
        WebServiceWrapper wrapper = null;
        Uri myUri = Uri.parse(fetchURL);
        List<String> path_segs = myUri.getPathSegments();
        int path_size = path_segs.size();
        List<String> restParams = path_segs.subList(path_size - 3, path_size);
        for (String path : restParams) {
            fetchURL = fetchURL.replace(path + "/", "/");
        }
        String urlStart = myUri.getScheme() + "://" + myUri.getHost();
        List<String> urlPath = path_segs.subList(0, path_size - 3);
        for (String path : urlPath) {
            urlStart += "/"+path;
        }

        boolean logOff = true;
        wrapper = new WebServiceWrapper(handler,context,logOff);
        // Copies the subList view into its own list before handing it to the request.
        ArrayList<Object> restParams_al = new ArrayList<Object>(restParams);
        WebServiceWrapper.WebServiceRequest wsr = wrapper.new WebServiceRequest(urlStart,WebServiceWrapper.RequestMethod.GET,WebServiceWrapper.RequestProtocol.REST,restParams_al,null,null,null);
        TreeMap<String,Object> intentParams = new TreeMap<>();
        intentParams.put("action","data");
        wsr.setCallBackData(intentParams);
        wrapper.fetchData(wsr);
    }

    public static void uploadFile(String fetchURL, Handler handler,Context context,String fileURL,String userId ) {


        WebServiceWrapper wrapper = null;
        wrapper = new WebServiceWrapper(handler);
        WebServiceWrapper.StreamedFileWebServiceRequest request = null;

            // Sends the file's last path component as fileName plus the user id; LinkedHashMap
            // keeps the fields in insertion order.
            Map<String,String> form_vals = new LinkedHashMap<String,String>();
            form_vals.put("fileName",new File(fileURL).getName());
            form_vals.put("UserID",userId);
            Map<String,String> header = new LinkedHashMap<String, String>();
        header.put("Content-Type","application/octet-stream");
        try {
            request = wrapper.new StreamedFileWebServiceRequest(fetchURL,WebServiceWrapper.RequestMethod.POST,WebServiceWrapper.RequestProtocol.REST,null,form_vals,header,fileURL,userId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the request constructor threw, nothing is sent.
        if (request!=null) {
            TreeMap<String, Object> intentParams = new TreeMap<>();
            intentParams.put("action", "file");
            request.setCallBackData(intentParams);
            wrapper.fetchData(request);
        }
    }
    public static void donwloadImage(String fetchURL, Handler handler,Context context,String mFilePath) {
        WebServiceWrapper wrapper = null;
        wrapper = new WebServiceWrapper(handler);
        WebServiceWrapper.ImageWebServiceRequest wsr = null;
        try {
            wsr = wrapper.new ImageWebServiceRequest(fetchURL,null,new File(mFilePath));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed request setup returns before any fetch starts.
            return;
        }

        TreeMap<String, Object> intentParams = new TreeMap<>();
        intentParams.put("action", "image");
        wsr.setCallBackData(intentParams);
        wrapper.fetchData(wsr);
    }
}
