package com.lorveno.props;

public interface Constants {
    Long UPLOAD_PART_SIZE = 4718592000L;

    String CLIENT_ID = "auth-client-agent";
    String GRANT_TYPE = "password";
    String DEFAULT_REALM = "DATAFRUGAL";
    String DOMAIN = "drive.storagehub.example";
    String FETCH_TOKEN_ROUTE = "https://" + DOMAIN+"/auth/realms/"+DEFAULT_REALM+"/protocol/openid-connect/token";
    String KC_CERTS_URL = "https://" + DOMAIN+"/auth/realms/"+DEFAULT_REALM+"/protocol/openid-connect/certs\r\n";
    String FETCH_DASHBOARD_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resources/dashboard";
    String UPLOAD_RESOURCE_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resource";
    String COMPLETE_UPLOAD_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resource/completion";
    String DELETE_RESOURCE_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resource";
    String DOWNLOAD_RESOURCE_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resource/downloadEndpoint";
    String SHARED_RESOURCE_ROUTE = "https://" + DOMAIN+"/ext/api/v1/resource/shares";

    int MAX_RETRIES = 1;
    int DELAY_IN_MILLIS = 60000;

}
