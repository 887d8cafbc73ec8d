package com.htc.vpc.facade.dgm;

import com.htc.vpc.dgm.AbsDgmFilter;

public class DgmFilter extends AbsDgmFilter {

    /**
     * DateOperator
     */
    public enum DATEOP {
        GreaterThan, LessThan, Equal
    }

    public static DgmFilter create() {
        return new DgmFilter();
    }


    /**
     * Set DateOperator and timestamp to filter apps by their creation date.
     *
     * @param op                 {@link DATEOP}
     * @param timestamp          {@link Long}
     * @return {@link AbsDgmFilter}
     */
    public final AbsDgmFilter setCreatedDate(DATEOP op, long timestamp) {
        return super.setCreatedDate(getDateComparisonExpression(op, timestamp));
    }

    /**
     * Set DateOperator and timestamp to filter apps by their deletion date.
     *
     * @param op                 {@link DATEOP}
     * @param timestamp          {@link Long}
     * @return {@link AbsDgmFilter}
     */
    public final AbsDgmFilter setDeletedDate(DATEOP op, long timestamp) {
        return super.setDeletedDate(getDateComparisonExpression(op, timestamp));
    }

    /**
     * The result is "op:timestamp", for example GreaterThan with 1500000000 gives "gt:1500000000".
     * A null op returns null, and that null is passed to the setter.
     */
    private String getDateComparisonExpression(DATEOP op, long date) {
        String condition = null;
        if (op != null) {
            switch (op) {
                case GreaterThan:
                    condition = "gt";
                    break;

                case LessThan:
                    condition = "lt";
                    break;

                case Equal:
                    condition = "eq";
                    break;

                default:
                    break;
            }
            // The timestamp is written as given, with no unit conversion.
            condition = condition + ":" + String.valueOf(date);
        }
        return condition;
    }
}
