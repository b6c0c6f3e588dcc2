package so.plotline.insights.Database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * What the library stores about the user: attributes, the latest properties of events, and
 * received widget data. Main-thread queries are allowed, since ItemValidator answers synchronously.
 */
@Database(entities = {AttributeEntry.class, EventRecord.class, WidgetData.class}, version = 1, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    // One per process, built on first use.
    public static UserDatabase instance;

    public abstract AttributeDao attributeDao();

    public abstract EventRecordDao eventRecordDao();

    public abstract WidgetDataDao widgetDataDao();

    // Synchronized so two threads cannot build two Room instances over the same file.
    public static synchronized UserDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the database from holding on to an activity.
            instance = Room.databaseBuilder(context.getApplicationContext(), UserDatabase.class, "plotline.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
