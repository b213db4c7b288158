package org.ta.easy.instances;

import org.json.JSONObject;

/**
 * One line of the bonus history: an accrual (operation type 1) or a write-off, its amount and
 * when it happened.
 */
public class Bonus {

    private boolean _operation_type;
    private String _count;
    private String _date_time;

    /**
     * Missing keys give a write-off of "0" at an empty time.
     */
    public Bonus(JSONObject object) {
        _operation_type = object.optInt("operation_type", 0) == 1;
        _count = object.optString("count", "0");
        _date_time = object.optString("date_time", "");
    }

    public boolean isAccrual() {
        return _operation_type;
    }

    public String getCount() {
        return _count;
    }

    public String getDateTime() {
        return _date_time;
    }
}
