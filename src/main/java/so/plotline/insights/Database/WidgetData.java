package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A JSON array of widgets as received, with the time (ms) it was received, for the ttl check.
 */
@Entity(tableName = "widget_data")
public class WidgetData {
    /**
     * Assigned by Room on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String dataJson;
    public long receivedAt;

    /**
     * id stays 0, which Room treats as unset and replaces with a generated one.
     */
    public WidgetData(String dataJson, long receivedAt) {
        this.dataJson = dataJson;
        this.receivedAt = receivedAt;
    }
}
