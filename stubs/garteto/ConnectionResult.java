package garteto;

/** Stand-in for a Google Play services connection result (see GoogleApiClient): why it failed. */
public class ConnectionResult {
}
