/*
 * Downloads a Yahoo weather RSS feed for a numeric location id on an AsyncTask background thread
 * and parses the XML into a Weather object. doInBackground performs the blocking HTTP call with
 * the injected non-cached client, parses the bytes with a DOM builder, then hands the Document to
 * parseWeather. Any download or parse failure logs the error, cancels the task and returns null.
 * onPostExecute forwards a result to the handler only when the task was not cancelled, so the
 * handler never sees a failure.
 */
package com.soldavan.player.yahoo;

import android.content.Context;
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

/**
 * Input is the location id passed to execute(); the output is the parsed Weather.
 */
public class QueryWeatherTask extends AsyncTask<Integer, Void, Weather> {

  private static final String TAG = "QueryWeatherTask";

  @Inject
  @Named("non-cached")
  OkHttpClient httpClient;

  private final OnQueryWeatherComplete handler;
  /**
   * Sent unchanged as the u query parameter, which selects the unit of measure.
   */
  private final String uom;

  public QueryWeatherTask(Context context, OnQueryWeatherComplete handler, String uom) {
    this.handler = handler;
    this.uom = uom;
    ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
  }

  @Override
  protected Weather doInBackground(Integer... params) {
    byte[] data;
    // Only params[0] is used; for example, id 2487956 with uom "c" gives
    // "...forecastrss?w=2487956&u=c".
    String requrl = "http://weather.yahooapis.com/forecastrss?w=" + params[0] + "&u=" + uom;
    Request request = new Request.Builder().url(requrl).build();
    try {
      Response response = httpClient.newCall(request).execute();
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Download failed: " + response);
      }
      data = response.body().bytes();
      response.body().close();

    }
    catch (IOException e) {
      Log.w(TAG, e);
      // A cancelled AsyncTask has onCancelled called instead of onPostExecute, so the returned
      // null never reaches the handler.
      cancel(true);
      return null;
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;
    Document doc;
    try {
      db = dbf.newDocumentBuilder();
      // Never resolve external entities from the downloaded document
      db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      doc = db.parse(new ByteArrayInputStream(data));
      return parseWeather(doc);
    }
    catch (ParserConfigurationException e) {
      Log.w(TAG, e);
      cancel(true);
      return null;
    }
    catch ( SAXException e) {
      Log.w(TAG, e);
      cancel(true);
      return null;
    }
    catch ( Exception e) {
      Log.w(TAG, e);
      cancel(true);
      return null;
    }
  }

  @Override
  protected void onPostExecute(Weather result) {
    super.onPostExecute(result);
    // This guard keeps a cancelled task from notifying the handler even if onPostExecute is
    // reached.
    if (isCancelled()) {
      return;
    }
    handler.onQueryWeatherComplete(result);
  }

  /**
   * Only the first element of each tag is read. A missing description element makes item(0) return
   * null and throws, while each yweather block is optional and leaves its fields null when absent.
   * If a block is present but lacks one of the listed attributes, getNamedItem returns null and
   * the call throws.
   */
  private Weather parseWeather(Document doc) throws Exception {
    Weather weather = new Weather();
    NodeList descriptionNode = doc.getElementsByTagName("description");
    weather.description = descriptionNode.item(0).getTextContent();
    // The feed reports a bad id as a normal document whose description is this error text, so it
    // is turned into an exception to cancel the task.
    if ("Yahoo! Weather - Error".equals(weather.description)) {
      throw new Exception("Yahoo! Weather - Error");
    }
    NodeList locationNodes = doc.getElementsByTagName("yweather:location");
    if (locationNodes.getLength() > 0) {
      weather.city = locationNodes.item(0).getAttributes().getNamedItem("city").getNodeValue();
      weather.region = locationNodes.item(0).getAttributes().getNamedItem("region").getNodeValue();
      weather.country = locationNodes.item(0).getAttributes().getNamedItem("country").getNodeValue();
    }

    NodeList windNodes = doc.getElementsByTagName("yweather:wind");
    if (windNodes.getLength() > 0) {
      weather.windChill = windNodes.item(0).getAttributes().getNamedItem("chill").getNodeValue();
      weather.windDirection = windNodes.item(0).getAttributes().getNamedItem("direction").getNodeValue();
      weather.windSpeed = windNodes.item(0).getAttributes().getNamedItem("speed").getNodeValue();
    }

    NodeList astronomyNodes = doc.getElementsByTagName("yweather:astronomy");
    if (astronomyNodes.getLength() > 0) {
      weather.sunrise = astronomyNodes.item(0).getAttributes().getNamedItem("sunrise").getNodeValue();
      weather.sunset = astronomyNodes.item(0).getAttributes().getNamedItem("sunset").getNodeValue();
    }

    NodeList conditionNodes = doc.getElementsByTagName("yweather:condition");
    if (conditionNodes.getLength() > 0) {
      weather.conditiontext = conditionNodes.item(0).getAttributes().getNamedItem("text").getNodeValue();
      weather.conditiondate = conditionNodes.item(0).getAttributes().getNamedItem("date").getNodeValue();
      weather.conditiontemp = conditionNodes.item(0).getAttributes().getNamedItem("temp").getNodeValue();
      weather.conditioncode = conditionNodes.item(0).getAttributes().getNamedItem("code").getNodeValue();
    }
    return weather;
  }

  /**
   * Called on the main thread, and only for a successfully parsed Weather.
   */
  public interface OnQueryWeatherComplete {
    void onQueryWeatherComplete(Weather result);
  }

}
