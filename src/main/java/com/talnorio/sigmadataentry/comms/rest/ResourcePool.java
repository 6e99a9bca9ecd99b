/*
 * Pools Restlet ClientResource objects for REST calls: getResource takes an idle one or builds a
 * new one, and freeResource returns it to the pool or releases it. Both lock on the requestors
 * list, so threads can borrow and return resources concurrently.
 */
package com.talnorio.sigmadataentry.comms.rest;

import com.talnorio.sigmadataentry.activities.settings.SettingsActivity;
import com.talnorio.sigmadataentry.tools.AppState;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Application;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Encoding;
import org.restlet.data.Preference;
import org.restlet.resource.ClientResource;

public class ResourcePool extends Application {

    private List <ClientResource> requestors = new ArrayList<ClientResource>();
    public ResourcePool(){
        getEncoderService().setEnabled(true);
        getEncoderService().setMinimumSize(256);
        getConnegService().setEnabled(true);
    }

    public ClientResource getResource(String company, String username, String password) {
        ClientResource cr = null;
        synchronized (requestors) {
            // A pooled resource keeps the credentials it was built with; the arguments matter only
            // when the pool is empty.
            if (requestors.size() > 0) {
                cr = requestors.remove(0);
            }
        }
        if (cr == null) {
            cr = makeResource(company, username, password);
        }
        return cr;
    }

    public void freeResource(ClientResource c) {
        synchronized (requestors) {
            // Releases once six are pooled: at size 5 the add makes 6, so the pool stays at six or
            // fewer.
            if (requestors.size() > 5) {
                c.release();
            } else {
                requestors.add(c);
            }
        }
    }


    private final ClientResource makeResource(String company, String username, String password) {
        String apiHost = SettingsActivity.getSetting(AppState.getCurrentContext(), "server_hostname", "https://api.meterdata.example:8082");
        if (!(apiHost.toLowerCase().startsWith("http:") || apiHost.toLowerCase().startsWith("https:"))) {
            apiHost = "https://" + apiHost;
        }
        if (!apiHost.endsWith("/")) {
            apiHost += "/";
        }
        ClientResource cr = new ClientResource(apiHost);
        cr.setRequestEntityBuffering(true);
        cr.setRetryOnError(true);
        cr.setRetryAttempts(4);
        cr.setRetryDelay(250);
        cr.setMaxRedirects(4);
        cr.getClientInfo().getAcceptedEncodings().add(new Preference(Encoding.GZIP));
        // The Basic auth user name is company and user name joined by a slash.
        cr.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, company + "/" + username, password));
        return cr;

    }

}
