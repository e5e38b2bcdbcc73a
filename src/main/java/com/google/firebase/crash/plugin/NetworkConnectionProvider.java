/*
 * Performs the three HTTP calls of a mapping upload, each authorised with a Google credential. The
 * credential is loaded from the service-account file and scoped to mobile crash reporting. Every
 * call builds a new request factory, so the service-account file is re-read on each request.
 * IOExceptions become GradleExceptions whose message getErrorMessage extracts from the server's
 * JSON error. Security failures carry only the generic message.
 */
package com.google.firebase.crash.plugin;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;

import org.gradle.api.GradleException;

public class NetworkConnectionProvider {
  private static final String SCOPE = "https://www.googleapis.com/auth/mobilecrashreporting";
  private static final String ERROR_MESSAGE = "Unable to upload mapping file. ";
  private static final String ERROR_MESSAGE_INVALID_SERVICE_FILE =
      "Unexpected exception reading PKCS data";

  /**
   * gets the signed url JSON response
   */
  public String getSignedUrlKey(URL inputUrl, File serviceAccountFile)
      throws GradleException {
    try {
      HttpRequestFactory requestFactory = newHttpRequestFactory(serviceAccountFile);
      GenericUrl url = new GenericUrl(inputUrl);
      // The POST carries an empty body; the raw response text is returned for the caller to parse
      // as the signed-URL JSON.
      HttpRequest request = requestFactory.buildPostRequest(url, new EmptyContent());
      return request.execute().parseAsString();
    } catch (IOException e) {
      throw new GradleException(getErrorMessage(e), e);
    } catch (GeneralSecurityException e) {
      throw new GradleException(ERROR_MESSAGE, e);
    }
  }

  /**
   * Uploads the file to the url with a PUT request.
   */
  public void uploadFile(URL inputUrl, File mappingFile, File serviceAccountFile)
      throws GradleException {
    try {
      HttpRequestFactory requestFactory = newHttpRequestFactory(serviceAccountFile);
      GenericUrl url = new GenericUrl(inputUrl);
      // The mapping file is streamed as the PUT body with content type text/plain; the response is
      // not inspected.
      HttpRequest request = requestFactory.buildPutRequest(url,
          new FileContent("text/plain", mappingFile));
      request.execute();
    } catch (IOException e) {
      throw new GradleException(getErrorMessage(e), e);
    } catch (GeneralSecurityException e) {
      throw new GradleException(ERROR_MESSAGE, e);
    }
  }

  /**
   * Sends a post request with the given proguardMapping data
   */
  public String updateMapping(URL inputUrl, String proguardMapping, File serviceAccountFile)
      throws GradleException {
    try {
      HttpRequestFactory requestFactory = newHttpRequestFactory(serviceAccountFile);
      GenericUrl url = new GenericUrl(inputUrl);
      // Sends the caller's JSON string as the request body and returns the response text unparsed.
      HttpRequest request = requestFactory.buildPostRequest(url,
          ByteArrayContent.fromString("application/json", proguardMapping));
      return request.execute().parseAsString();
    } catch (IOException e) {
      throw new GradleException(getErrorMessage(e), e);
    } catch (GeneralSecurityException e) {
      throw new GradleException(ERROR_MESSAGE, e);
    }
  }

  /**
   * Constructs a factory for requests that use a given service account file
   */
  private HttpRequestFactory newHttpRequestFactory(File serviceAccountFile)
      throws IOException, GeneralSecurityException {
    Collection<String> scopes = Collections.singleton(SCOPE);
    GoogleCredential credential;
    // try-with-resources closes the stream even if parsing fails; a missing file raises an
    // IOException that the callers convert into a GradleException.
    try (FileInputStream stream = new FileInputStream(serviceAccountFile)) {
      credential = GoogleCredential.fromStream(stream).createScoped(scopes);
    }
    // Building the trusted transport can throw GeneralSecurityException, which callers map to the
    // generic error message.
    HttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
    return transport.createRequestFactory(credential);
  }

  /**
   * gets appropriate error message based on certain error messages returned by the server.
   */
  public String getErrorMessage(IOException e) throws GradleException {
    // A null message skips every branch and yields the plain ERROR_MESSAGE.
    String exceptionMessage = e.getMessage();
    if (ERROR_MESSAGE_INVALID_SERVICE_FILE.equals(exceptionMessage)) {
      return ERROR_MESSAGE
          + "Check that service account file is valid.";
    } else if (exceptionMessage != null) {
      // Parsing starts at the first '{', so "400 Bad Request {"error":{"message":"Invalid key"}}"
      // yields "Unable to upload mapping file. Invalid key".
      int index = exceptionMessage.indexOf('{');
      if (index != -1) {
        String message = exceptionMessage.substring(index);
        try {
          JsonParser parser = new JsonParser();
          JsonElement jsonElement = parser.parse(message);
          String errorMessage = jsonElement.getAsJsonObject()
              .getAsJsonObject("error")
              .get("message")
              .getAsString();
          return ERROR_MESSAGE + errorMessage;
        } catch (RuntimeException ignore) {
          // will return default error message.
        }
      }
    }
    // Fallback when the message is null, has no '{', or is not JSON of the expected shape.
    return ERROR_MESSAGE;
  }
}
