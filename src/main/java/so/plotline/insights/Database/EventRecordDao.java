/*
 * Room access to the latest properties of each event name: an insert replaces the row for the same
 * name, and one query fetches several names.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EventRecord eventRecord);

    @Query("SELECT * FROM event_records WHERE eventName IN (:eventNames)")
    List<EventRecord> getEventsByNames(List<String> eventNames);
}
