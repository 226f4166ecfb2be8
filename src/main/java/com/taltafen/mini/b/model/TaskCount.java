/*
 * Holds three task counts read from the server's task_count object, with their sum and a lookup by
 * numeric type.
 */
package com.taltafen.mini.b.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各种任务数量
 */
public class TaskCount {
    /**
     * 周期项目任务数量
     */
    public long projectCycleTask;
    /**
     * 保养任务数量
     */
    public long mechanicTask;
    /**
     * 保险任务数量
     */
    public long insuranceTask;

    public void fromJson(JSONObject obj) throws JSONException {
        projectCycleTask = obj.getLong("project_cycle_task");
        mechanicTask = obj.getLong("mechanic_task");
        insuranceTask = obj.getLong("insurance_task");
    }

    public long total() {
        return projectCycleTask + mechanicTask + insuranceTask;
    }

    /**
     * 0, 1 and 2 select the project-cycle, mechanic and insurance counts; any other type, such as
     * 3, returns 0.
     */
    public long getCount(int type) {
        switch (type) {
            case 0:
                return projectCycleTask;
            case 1:
                return mechanicTask;
            case 2:
                return insuranceTask;
        }
        return 0;
    }
}
