/*
 * Copies the current row of a JDBC ResultSet into an object by column name. For each column, the
 * SQL type from the metadata picks which ResultSet getter reads the value, and the value is
 * assigned by reflection to the public field that has the column's name, looked up on Domain. The
 * caller must have the ResultSet positioned on a row, and the entity passed in is returned as an
 * Object.
 */
package com.belnovia.data;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ResultSetEntityFactory {
    public static <T>  Object getEntitiy(T entity, ResultSet resultSet) throws SQLException {
        int cols = resultSet.getMetaData().getColumnCount();

        // JDBC numbers columns from 1, so the loop runs from 1 to cols inclusive.
        for(int i=1; i<= cols; i++){
            String colName = resultSet.getMetaData().getColumnName(i);
            int colType = resultSet.getMetaData().getColumnType(i);

            try {
                switch (colType) {


                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        // getField finds only public fields, Domain's own or inherited, and
                        // matches the name case-sensitively. A SQL NULL string is stored as null.
                        Field field = Domain.class.getField(colName);
                        field.set(entity, resultSet.getString(i));
                        break;

                    case Types.BIT:
                    case Types.BOOLEAN:
                        Field fbool = Domain.class.getField(colName);
                        // getBoolean returns false for SQL NULL, just as getInt and getLong below
                        // return 0.
                        fbool.set(entity, resultSet.getBoolean(i));
                        break;

                    case Types.TINYINT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                        Field fi = Domain.class.getField(colName);
                        // Field.set unwraps the Integer and may widen it, so an INTEGER column
                        // also fits a long field, but not a boolean one.
                        fi.set(entity, resultSet.getInt(i));
                        break;
                    case Types.BIGINT:
                        Field fl = Domain.class.getField(colName);
                        fl.set(entity, resultSet.getLong(i));
                        break;
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                    // ARRAY columns are also read through getBytes, like the binary types.
                    case Types.ARRAY:
                        Field fba = Domain.class.getField(colName);
                        fba.set(entity, resultSet.getBytes(i));
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        Field fb = Domain.class.getField(colName);
                        // A BigDecimal cannot be unwrapped into a primitive, so the target field
                        // must be of a type that holds a BigDecimal, such as BigDecimal itself.
                        fb.set(entity, resultSet.getBigDecimal(i));
                        break;
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        Field fdb = Domain.class.getField(colName);
                        fdb.set(entity, resultSet.getDouble(i));
                        break;
                    case Types.REAL:
                        Field fd = Domain.class.getField(colName);
                        fd.set(entity, resultSet.getFloat(i));
                        break;
                    case Types.DATE:
                        Field fDate = Domain.class.getField(colName);
                        fDate.set(entity, resultSet.getDate(i));
                        break;
                    case Types.TIME:
                    case Types.TIME_WITH_TIMEZONE:
                        Field fTime = Domain.class.getField(colName);
                        fTime.set(entity, resultSet.getTime(i));
                        break;
                    case Types.TIMESTAMP:
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                        Field fDse = Domain.class.getField(colName);
                        fDse.set(entity, resultSet.getTimestamp(i));
                        break;
                    // Any other SQL type leaves its field untouched and raises no error.
                    default:
                        break;
                }
            }catch (Exception e){
                // Any failure in lookup, reading or assignment, including SQLException, stops at
                // this column as a RuntimeException; fields set from earlier columns keep their
                // new values.
                throw new RuntimeException("Error setting values for " + colName + " with SQL type " + colType);
            }
        }

        return entity;
    }
}
