/*
 * Holds client settings and endpoint URLs for a remote storage service. Every route is built once
 * from SERVICE_URL, which uses the service.url property or falls back to https plus DOMAIN.
 * Interface fields are implicitly public, static and final.
 */
package com.lorveno.props;

import java.util.Objects;

public interface Constants {
    /**
     * Equals 4500 × 1024 × 1024.
     */
    Long UPLOAD_PART_SIZE = 4718592000L;

    String CLIENT_ID = "auth-client-agent";
    String GRANT_TYPE = "password";
    String DEFAULT_REALM = "DATAFRUGAL";
    String DOMAIN = "drive.storagehub.example";
    /**
     * Reading this triggers PropsUtil's static loader, so a failed properties load makes this
     * interface fail to initialize.
     */
    String SERVICE_URL = Objects.toString(PropsUtil.getValueAsString("service.url"), "https://" + DOMAIN);
    String FETCH_TOKEN_ROUTE = SERVICE_URL+"/auth/realms/"+DEFAULT_REALM+"/protocol/openid-connect/token";
    String KC_CERTS_URL = SERVICE_URL+"/auth/realms/"+DEFAULT_REALM+"/protocol/openid-connect/certs";
    String FETCH_DASHBOARD_ROUTE = SERVICE_URL+"/ext/api/v1/resources/dashboard";
    String UPLOAD_RESOURCE_ROUTE = SERVICE_URL+"/ext/api/v1/resource";
    String COMPLETE_UPLOAD_ROUTE = SERVICE_URL+"/ext/api/v1/resource/completion";
    String DELETE_RESOURCE_ROUTE = SERVICE_URL+"/ext/api/v1/resource";
    String DOWNLOAD_RESOURCE_ROUTE = SERVICE_URL+"/ext/api/v1/resource/downloadEndpoint";
    String SHARED_RESOURCE_ROUTE = SERVICE_URL+"/ext/api/v1/resource/shares";

    int MAX_RETRIES = 1;
    /**
     * 60000 ms is one minute.
     */
    int DELAY_IN_MILLIS = 60000;

}
