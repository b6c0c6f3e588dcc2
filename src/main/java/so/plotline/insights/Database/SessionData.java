package so.plotline.insights.Database;

/**
 * The stored body of the last init response.
 */
public class SessionData {
    /**
     * The raw JSON text as stored; it is not parsed here.
     */
    public String responseBody;

    public SessionData(String responseBody) {
        this.responseBody = responseBody;
    }
}
