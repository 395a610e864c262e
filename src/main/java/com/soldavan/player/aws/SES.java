package com.soldavan.player.aws;

import android.content.Context;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.HttpUtils;
import com.soldavan.player.PlayerApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends plain-text e-mail through Amazon SES (its SendEmail action), signed with the Cognito
 * credentials the app is given. The SES region is the identity pool's region ("region:id").
 * Call it off the main thread: it fetches credentials and sends over the network.
 */
public class SES {

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    @Inject
    CognitoCachingCredentialsProvider credentialsProvider;

    private final OkHttpClient client = new OkHttpClient();

    public SES(Context context) {
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
    }

    /**
     * Sends one message from a verified sender address to the given recipients.
     *
     * @return the SES message id response body
     * @throws IOException on a network error or when SES refuses the message
     */
    public String sendEmail(String from, String[] to, String subject, String body) throws IOException {
        String region = credentialsProvider.getIdentityPoolId().split(":")[0];

        DefaultRequest<Void> request = new DefaultRequest<>("email");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create("https://email." + region + ".amazonaws.com"));
        request.setResourcePath("/");
        request.addParameter("Action", "SendEmail");
        request.addParameter("Version", "2010-12-01");
        request.addParameter("Source", from);
        for (int i = 0; i < to.length; i++) {
            request.addParameter("Destination.ToAddresses.member." + (i + 1), to[i]);
        }
        request.addParameter("Message.Subject.Data", subject);
        request.addParameter("Message.Subject.Charset", "UTF-8");
        request.addParameter("Message.Body.Text.Data", body);
        request.addParameter("Message.Body.Text.Charset", "UTF-8");

        // The form is signed as the request content, so exactly these bytes must be sent.
        byte[] form = HttpUtils.encodeParameters(request).getBytes(StandardCharsets.UTF_8);
        request.setParameters(new LinkedHashMap<String, String>());
        request.setContent(new ByteArrayInputStream(form));
        request.addHeader("Content-Type", FORM.toString());

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("email");
        signer.setRegionName(region);
        signer.sign(request, credentialsProvider.getCredentials());

        Request.Builder builder = new Request.Builder()
                .url(request.getEndpoint().toString() + "/")
                .post(RequestBody.create(FORM, form));
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (!header.getKey().equalsIgnoreCase("Host") && !header.getKey().equalsIgnoreCase("Content-Type")) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            String answer = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("SES answered " + response.code() + ": " + answer);
            }
            return answer;
        }
    }
}
