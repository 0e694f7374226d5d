/*
 * Room access to the flow table. It reads all rows, the row flagged main, or the built-in LOCAL
 * row, inserts with REPLACE, and deletes rows.
 */
package com.sdk.common.utils.database.room.flow;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.util.List;

@Dao
public interface FlowDetailsDAO {
	@Nullable
	@Query("SELECT * FROM flow")
	List<FlowDetailsObjectToDatabase> getAll();

	@Query("SELECT * FROM flow WHERE isMain = 1")
	@Nullable
	FlowDetailsObjectToDatabase getMainFlow();

	@Query("SELECT * FROM flow WHERE id = 'LOCAL'")
	@Nullable
	FlowDetailsObjectToDatabase getLocalFlow();

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void addAll(List<FlowDetailsObjectToDatabase> list);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void add(FlowDetailsObjectToDatabase data);

	/**
	 * Keeps the LOCAL row and deletes every other flow.
	 */
	@Query("DELETE FROM flow WHERE NOT id = 'LOCAL'")
	void clearAll();

	@Query("DELETE FROM flow WHERE id = :id")
	void removeFlowById(String id);
}
