/*
 * Runs an API request on a background thread and reduces the JSON reply to a single string.
 * Subclasses override onPostExecute to act on that string.
 */
package com.mobile.pokesite.net;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.pokesite.util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAsyncTask extends AsyncTask<String, Void, String>{
    private String response;
    Context mContext;

    public BaseAsyncTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // The result is the msg field when res is "200", and otherwise the res code itself; a
        // blank or unparsable reply yields null.
        response = HttpApi.getJSONResponse(params[0]);
        if (!response.contentEquals("")) {
            JSONObject resObj;
            try {
                resObj = new JSONObject(response);
                String res = resObj.getString("res");
                if(res.contentEquals("200")) {
                    return resObj.getString("msg");
                } else {
                    return res;
                }
            } catch (JSONException e) {
                AppLogger.d("error fetching data", response);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
