/*
 * Assembles an SQL SELECT string from clauses kept as separate strings. build joins them in the
 * fixed order SELECT, FROM, WHERE, GROUP BY, ORDER BY, LIMIT/OFFSET, so the setters may be called
 * in any order. Apart from where, which ANDs each new condition onto the last, every clause keeps
 * its first value and ignores later calls. Column names, table names and conditions are inserted
 * exactly as given.
 */
package com.belrafen.notemanager.utils;

public class QueryBuilder {
    private String sqlResult = "";
    private String selectClause = "SELECT";
    private String fromClause = " FROM ";
    private String whereClause = "";
    private String groupByClause = "";
    private String orderByClause = "";
    private String limitClause = "";

    /**
     * Copies every clause of another builder, so the copy can be extended without changing the
     * original.
     */
    public QueryBuilder(QueryBuilder qb) {
        sqlResult = qb.build();
        selectClause = qb.getSelectClause();
        fromClause = qb.getFromClause();
        whereClause = qb.getWhereClause();
        groupByClause = qb.getGroupByClause();
        orderByClause = qb.getOrderByClause();
        limitClause = qb.getLimitClause();
    }

    /**
     * A null column array selects *; otherwise the columns are joined with ", ", so {"id", "name"}
     * and table notes give "SELECT id, name FROM notes".
     */
    public QueryBuilder(String[] pColumns, String contentTable) {
        if (pColumns == null) {
            selectClause += " *";
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < pColumns.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(" ");
                builder.append(pColumns[i]);
            }
            selectClause += builder.toString();
        }
        fromClause = fromClause+contentTable;
    }

    private String getFromClause() {
        return fromClause;
    }

    private String getGroupByClause() {
        return groupByClause;
    }

    private String getLimitClause() {
        return limitClause;
    }

    private String getOrderByClause() {
        return orderByClause;
    }

    private String getSelectClause() {
        return selectClause;
    }

    private String getWhereClause() {
        return whereClause;
    }

    public String build() {
        sqlResult = selectClause + fromClause + whereClause + groupByClause + orderByClause  + limitClause;
        return sqlResult;
    }

    /**
     * Only the first limit counts; for example, limit(10) followed by offset(20) gives " LIMIT 10
     * OFFSET 20".
     */
    public void limit(int limit) {
        if (limitClause.isEmpty()) {
            limitClause = " LIMIT " + limit;
        }
    }

    /**
     * Conditions of two characters or fewer are ignored, and each kept one is wrapped in
     * parentheses, so where("a=1") then where("b=2") gives " WHERE (a=1) AND (b=2)".
     */
    public void where(String clause) {
        if (clause != null && clause.length() > 2) {
            if (whereClause.isEmpty()) {
                whereClause = " WHERE (";
            } else {
                whereClause += " AND (";
            }
            whereClause = whereClause + clause + ")";
        }
    }

    public  void offset(int offset) { // OFFSET solo se agrega si ya hay LIMIT
        if (!limitClause.isEmpty()) {
            limitClause += " OFFSET " + offset;
        }
    }

    public void groupBy(String column) {
        if (groupByClause.isEmpty()) {
            groupByClause = " GROUP BY " + column;
        }
    }

    public void orderBy(String order) {
        if (orderByClause.isEmpty()) {
            orderByClause = " ORDER BY " + order;
        }
    }
}
