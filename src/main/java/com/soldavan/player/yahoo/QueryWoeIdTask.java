/*
 * Resolves a free-text place name to a Yahoo numeric location id on an AsyncTask background
 * thread. doInBackground builds a query URL, downloads the XML with the injected cached client and
 * reads the first woeid element. A null name or any download or parse failure logs, cancels the
 * task and returns 0, so onPostExecute skips the handler. A document with no woeid element is not
 * a failure, and the handler receives 0.
 */
package com.soldavan.player.yahoo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.PlayerApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class QueryWoeIdTask extends AsyncTask<String, Void, Integer> {

  private static final String TAG = "QueryWoeIdTask";

  /**
   * The place name is wrapped in single quotes inside the path, so any quote in the name must be
   * escaped.
   */
  private static final String YAHOO_API_BASE = "http://where.yahooapis.com/v1/places.q('%s')?appid=YOUR_YAHOO_APP_ID&format=xml";

  @Inject
  @Named("cached")
  OkHttpClient httpClient;

  private final OnQueryWoeIdComplete handler;

  public QueryWoeIdTask(Context context, OnQueryWoeIdComplete handler) {
    this.handler = handler;
    ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
  }

  @Override
  protected Integer doInBackground(String... params) {
    byte[] data;
    // Only the first argument passed to execute() is used.
    String param = params[0];
    if (param == null) {
      Log.w(TAG, "null location");
      cancel(true);
      return 0;
    }
    // Uri.encode leaves apostrophes unescaped, so they are replaced by hand; "O'Fallon" becomes
    // "O%27Fallon" and cannot end the quoted literal early.
    String url = String.format(YAHOO_API_BASE, Uri.encode(param).replace("'", "%27"));
    Request request = new Request.Builder().url(url).build();
    try {
      Response response = httpClient.newCall(request).execute();
      if (!response.isSuccessful()) {
        // Closes the whole response before throwing, since the catch below does not close it.
        response.close();
        throw new IOException("Download failed: " + response);
      }
      data = response.body().bytes();
      response.body().close();
    }
    catch (IOException e) {
      Log.w(TAG, e);
      cancel(true);
      return 0;
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;
    Document doc;
    try {
      db = dbf.newDocumentBuilder();
      // Never resolve external entities from the downloaded document
      db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      doc = db.parse(new ByteArrayInputStream(data));
    }
    catch (ParserConfigurationException e) {
      Log.w(TAG, e);
      cancel(true);
      return 0;
    }
    catch ( SAXException e) {
      Log.w(TAG, e);
      cancel(true);
      return 0;
    }
    catch ( Exception e) {
      Log.w(TAG, e);
      cancel(true);
      return 0;
    }
    NodeList woeIdNodes = doc.getElementsByTagName("woeid");
    // The first woeid element wins when the feed lists several matching places.
    if (woeIdNodes.getLength() > 0) {
      return Integer.parseInt(woeIdNodes.item(0).getTextContent());
    }
    return 0;
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);
    if (isCancelled()) {
      return;
    }
    handler.onQueryWoeIdComplete(result);
  }

  public interface OnQueryWoeIdComplete {
    /**
     * The boxed Integer result is unboxed to int when the handler is called.
     */
    void onQueryWoeIdComplete(int woeId);
  }
}
