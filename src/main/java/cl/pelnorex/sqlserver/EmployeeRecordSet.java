package cl.pelnorex.sqlserver;

/** Records found by an employee lookup */
public final class EmployeeRecordSet extends ResultBase {

    /**
     * This is null when the lookup got no result set, and empty when that set had no rows.
     */
    public EmployeeRecord[] employees;
    
}
