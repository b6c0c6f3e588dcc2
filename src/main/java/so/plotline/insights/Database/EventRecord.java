package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The latest properties of a tracked event, as a JSON object string. One row per event name.
 */
@Entity(tableName = "event_records")
public class EventRecord {
    /**
     * Primary key, so a second record under the same name replaces the first row.
     */
    @PrimaryKey
    @NonNull
    public String eventName;
    public String attributesJson;

    public EventRecord(@NonNull String eventName, String attributesJson) {
        this.eventName = eventName;
        this.attributesJson = attributesJson;
    }
}
