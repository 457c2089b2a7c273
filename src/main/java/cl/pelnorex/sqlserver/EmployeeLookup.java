/*
 * Calls the stored procedure EMP$BUSCAR_POR_RUT with a RUT and collects the rows of its first
 * result set into an EmployeeRecordSet, keeping only each row's RUT and salary.
 */
package cl.pelnorex.sqlserver;

import lombok.SneakyThrows;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

/** Queries for entities */
public final class EmployeeLookup extends QueryBase {

    @SneakyThrows
    public static EmployeeRecordSet findEmployeeByRut(Connection conn, String rut) {
		EmployeeRecordSet result = new EmployeeRecordSet();

		CallableStatement st = conn.prepareCall("{?=call EMP$BUSCAR_POR_RUT(?)}");

		try {
			st.registerOutParameter(1, Types.INTEGER);
			st.setString(2, rut);

			boolean available = st.execute();
			// The loop walks every result the call produces: a true flag means a result set is
			// pending, otherwise the update count is read, and the loop ends only when no set is
			// pending and the count is -1.
			for (int updCount = 0; available || updCount != -1; available = st.getMoreResults()) {
				if (!available) {
					updCount = st.getUpdateCount();
				} else if (result.employees == null) {
					ArrayList<EmployeeRecord> list = new ArrayList<EmployeeRecord>();

					ResultSet rs = st.getResultSet();

					int columnId = rs.findColumn("ID");
					int columnDeptId = rs.findColumn("DEPT_ID");
					int columnNombre = rs.findColumn("NOMBRE");
					int columnPaterno = rs.findColumn("PATERNO");
					int columnMaterno = rs.findColumn("MATERNO");
					int columnRut = rs.findColumn("RUT");
					int columnNacimiento = rs.findColumn("NACIMIENTO");
					int columnSueldo = rs.findColumn("SUELDO");

                    while (rs.next()) {
						EmployeeRecord r = new EmployeeRecord();

						// Every column is read, but only RUT and SUELDO are stored in the record.
						rs.getBigDecimal(columnId);
						rs.getBigDecimal(columnDeptId);
						rs.getString(columnNombre);
						rs.getString(columnPaterno);
						rs.getString(columnMaterno);
						r.rut = rs.getString(columnRut);
						rs.getTimestamp(columnNacimiento);
						r.salary = rs.getBigDecimal(columnSueldo);

						list.add(r);
					}

					// Copy record list into array
					result.employees = list.toArray(new EmployeeRecord[list.size()]);
				}
			}

			st.getInt(1);
		} finally {
			st.close();
		}

		return result;
    }
    
}
