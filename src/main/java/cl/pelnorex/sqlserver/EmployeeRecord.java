/*
 * Holds one employee's RUT and salary as filled in by the stored procedure lookup.
 */
package cl.pelnorex.sqlserver;

import java.io.Serializable;
import java.math.BigDecimal;

@SuppressWarnings("serial")
public final class EmployeeRecord implements Serializable {

    public String rut;
    public BigDecimal salary;
    
}
