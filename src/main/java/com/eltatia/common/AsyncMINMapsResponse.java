package com.eltatia.common;

public interface AsyncMINMapsResponse {
    public static final String RESULT_NO_LOCATION_OR_PLACES_SUBMITTED = "No location or places filter submitted";
    public static final String RESULT_EMPTY_OR_NULL = "Address empty or null";
    /**
     * Status codes passed to update(); finished() separately says whether the call succeeded.
     */
    public static final int STATUS_STARTING_ONLINE_CALL = 1;
    public static final int STATUS_FINISHED_ONLINE_CALL = 2;
    public static final int STATUS_RETRIEVING_ADDITIONAL_DATA = 3;
    void update(int statusCode, String result);
    void finished(boolean success, String result);
}
