/*
 * Sends account and analytics requests to a backend as JSON POST bodies on the app's shared Volley
 * queue, and reports results through APICallback. Each method builds its body, enqueues the
 * request and returns at once; the outcome arrives later in a listener. signUp and signIn store
 * the returned Token in SettingsUtils under "token", or clear it on error. analytics reads that
 * stored value, so it sends a real token only after a successful sign-up or sign-in. PRODUCT_TOKEN
 * must be set before any account call, because signUp, signIn and forgotPassword copy it into
 * their bodies.
 */
package uk.galmevex.c25k.utils;

import android.app.ProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import uk.galmevex.c25k.C25App;

public class API {
	
	private static ProgressDialog pd;
	
	/**
	 * On success the callback receives the parsed JSONObject, and on failure the VolleyError.
	 */
	public interface APICallback {
		void onRequestComplete(Object response);
		void onRequestFail(Object error);
	}
	
	public static final String TAG = API.class.getName();
	public static String PRODUCT_TOKEN;

	public static void signUp(final APICallback callback, String Title, String FirstName, String LastName, String PostCode, String Email, String Password, boolean Opt) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Title", Title);
			jsonObject.put("Email", Email);
			jsonObject.put("Password", Password);
			jsonObject.put("PostCode", PostCode);
			jsonObject.put("FirstName", FirstName);
			jsonObject.put("LastName", LastName);
			// Sent as a JSON boolean, whereas analytics sends its numbers as strings.
			jsonObject.put("Opt-out", Opt);
			jsonObject.put("ProductToken", PRODUCT_TOKEN);
		} catch (JSONException e) {
			// A JSONException only stops the body from being filled; the request is still sent
			// with the keys added so far.
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/api/AlwaysOn/Signup", jsonObject,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	// Exceptions from storing the token or from the callback are swallowed here. In
            	// signIn they are not caught and propagate out of the listener.
            	try {
					// optString returns an empty string when Token is absent, so a success without
					// a token stores the same "" as a failure.
					SettingsUtils.getInstance().putValue("token", response.optString("Token"));
	        		callback.onRequestComplete(response);
				} catch (Exception e) {
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	try {
					// Because the token is cleared on any failure, a later analytics call sends an
					// empty token.
					SettingsUtils.getInstance().putValue("token", "");
	        		callback.onRequestFail(error);
				} catch (Exception e) {
				}
            }
        });
		// Enqueuing returns immediately, and the request runs asynchronously.
		C25App.getInstance().getRequestQueue().add(request);
	}

	
	public static void signIn(final APICallback callback, String Email, String Password) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Email", Email);
			jsonObject.put("Password", Password);
			jsonObject.put("ProductToken", PRODUCT_TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		JsonObjectRequest signInRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/Api/AlwaysOn/Login", jsonObject,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	SettingsUtils.getInstance().putValue("token", response.optString("Token"));
        		callback.onRequestComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	SettingsUtils.getInstance().putValue("token", "");
        		callback.onRequestFail(error);
            }
        });

		C25App.getInstance().getRequestQueue().add(signInRequest);
	}
	
	/**
	 * Only passes on the server's reply. The stored token is not changed.
	 */
	public static void forgotPassword(final APICallback callback, String Email) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Email", Email);
			jsonObject.put("ProductToken", PRODUCT_TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/Api/AlwaysOn/ForgotPassword", jsonObject,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
        		callback.onRequestComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
        		callback.onRequestFail(error);
            }
        });
		C25App.getInstance().getRequestQueue().add(request);
		
	}

	/**
	 * Week, day and rating are sent as strings. The token is the one stored by the last sign-up or
	 * sign-in, and defaults to "".
	 */
	public static void analytics(final APICallback callback, int week, int day, int rating) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Week", String.valueOf(week));
			jsonObject.put("Day", String.valueOf(day));
			jsonObject.put("Rating", String.valueOf(rating));
			jsonObject.put("Token", SettingsUtils.getInstance().getValue("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/Api/AlwaysOn/Analytics", jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onRequestComplete(response);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onRequestFail(error);
			}
		});
		C25App.getInstance().getRequestQueue().add(request);

	}
}
