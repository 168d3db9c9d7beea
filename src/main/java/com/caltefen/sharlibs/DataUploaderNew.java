package com.caltefen.sharlibs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltefen.kernel.DataUploader;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * DataUploader's upload queue, as a singleton of its own, for sharing by SMS: the server answers
 * an upload with SharingType.SMS with the short link to the photo as the body, and the link goes
 * to the ISMS on the main thread. Like DataUploader, initUploader must run before the first
 * getInstance.
 */
public class DataUploaderNew extends DataUploader {

    public interface ISMS {
        void sms(String shortUrl);
    }

    private static DataUploaderNew s_uploader;
    private ISMS m_isms;

    public static DataUploaderNew getInstance() {
        if (s_uploader == null) {
            synchronized (DataUploaderNew.class) {
                if (s_uploader == null) {
                    s_uploader = new DataUploaderNew();
                }
            }
        }
        return s_uploader;
    }

    public void setISMS(ISMS isms) {
        m_isms = isms;
    }

    /**
     * Only SMS uploads carry a link; their URL starts its query with "share=sms".
     */
    @Override
    protected void onUploaded(String url, HttpResponse response) {
        final ISMS isms = m_isms;
        if (isms == null || !url.contains("?share=sms&")) {
            return;
        }
        try {
            final String link = EntityUtils.toString(response.getEntity()).trim();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    isms.sms(link);
                }
            });
        } catch (IOException e) {
            Log.d("DEBUG", "no link in the sms upload reply");
        }
    }
}
