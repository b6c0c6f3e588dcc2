/*
 * Room access to stored widget arrays: inserted rows get generated ids, and rows are read or
 * deleted only all together.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDataDao {
    @Insert
    void insertAll(List<WidgetData> widgetData);

    @Query("SELECT * FROM widget_data")
    List<WidgetData> getAll();

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
