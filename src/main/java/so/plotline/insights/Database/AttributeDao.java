/*
 * Room access to stored user attributes: inserting an entry whose name already exists replaces it,
 * and one query fetches several names at once.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AttributeEntry attributeEntry);

    @Query("SELECT * FROM attributes WHERE name IN (:names)")
    List<AttributeEntry> getAttributesByNames(List<String> names);
}
