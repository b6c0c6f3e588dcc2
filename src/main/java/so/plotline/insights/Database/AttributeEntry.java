package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored user attribute. The name is the key, so storing a name again replaces its value.
 */
@Entity(tableName = "attributes")
public class AttributeEntry {
    /**
     * The table key: it must not be null. The value may be null.
     */
    @PrimaryKey
    @NonNull
    public String name;
    public String value;

    public AttributeEntry(@NonNull String name, String value) {
        this.name = name;
        this.value = value;
    }
}
