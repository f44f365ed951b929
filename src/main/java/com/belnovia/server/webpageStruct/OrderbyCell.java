package com.belnovia.server.webpageStruct;

import com.belnovia.server.QueryStringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * <code>OrderbyCell</code> is a subclass of Cell that represents a cell
 * that can order a dataTable by this cell.  This cell comes with an
 * entity that should be used as the orderby in the query.  OrderbyCell
 * contains a convenience method, orderWork, that does most of the repetitive
 * work for making tables supporting orderby.
 * <p>
 * OrderbyCell is pretty much just a wrapper around cell with a little extra
 * orderby information.
 */
public class OrderbyCell extends Cell {

    /**
     * Value placed in the orderbyN parameter of this cell's link. It is also returned by
     * orderWork, with " DESC" appended when the order is reversed.
     */
    public String orderbyField;

    /**
     * Set by orderWork on at most one cell per table: the one the table is currently ordered by.
     */
    public boolean selected = false;

    /** Is this cell intended to be reverse ordered? */
    public boolean reverseOrder = false;

    /**
     * Direction used when this cell is selected and the request carries no reverseOrderN
     * parameter.
     */
    public boolean defaultReverseOrder = false;

    /**
     * Build an OrderbyCell.
     * @param body The displayed text of the cell
     * @param orderbyField The query string the table is to be ordered by if
     *                     this cell is used to order the table.
     * @param defaultReverseOrder The default for for table ordering by this cell
     *                            is reverse order.  If <code>true</code>
     *                            then when this cell is first selected to
     *                            order the table it will order in reverse order
     *                            first.  When an query that will do a
     *                            reverse order the query will contain
     *                            the parameter <code>reverseOrder=X</code>
     *                            where X is 0 for right order and 1 for
     *                            reverse order.
     */
    public OrderbyCell(String body,
                       String orderbyField,
                       boolean defaultReverseOrder ) {
        super( body );
        this.orderbyField = orderbyField;
        this.defaultReverseOrder = defaultReverseOrder;
    }

    /**
     * Build an OrderbyCell that will default to ordering in right order (not
     * reverse order.
     * @param body The displayed text of the cell
     * @param orderbyField The query string the table is to be ordered by if
     *                     this cell is used to order the table.
     */
    public OrderbyCell(String body,
                       String orderbyField ) {
        this( body, orderbyField, false );
    }

    /**
     * Quite a bit of work (relative to usual coding calues here) goes into
     * building tables of Cells and supporting orderby option.
     * This method will help reduce some of that effort.
     *
     * Use this method to before each new table is built to help configure
     * the OrderbyCells.
     * @param rMap Request Parameter Map, typically obtained by
     * <code>httpServletRequest.getParameterMap()</code>
     * @param cells A list of cells build possibly containing OrderbyCells is
     *        to be sorted.
     *        Undesiredly, non-OrderbyCell Cells are skipped
     * @param tablenum This the index number of this table in the list of
     *        possible sortable tables.  Since the ordering criteria for
     *        sorting the table is passed via querystrings the table index is
     *        needed.
     *        <p>
     *        For the first sortable table in a webpage choose 0, the second
     *        choose 1, etc.
     * @return The String to use as the order by query.
     *         If the table is to be ordered then this method will
     *         return the field to order by otherwise it will return
     *         <code>null</code>
     */
    public static String orderWork( Map rMap, Cell [] cells, int tablenum )
        throws UnsupportedEncodingException

    {
        boolean reverse = false;

        // Parameter names carry the table index. For example, tablenum 1 uses "orderby1" and
        // "reverseOrder1", so several tables on one page keep separate orderings.
        String reverseParam = "reverseOrder"+tablenum;
        String fieldParam = "orderby"+tablenum;
        String field = null;

        // Links are assembled in scratchMap, while the request's current choice is always read
        // from rMap.
        Map scratchMap = QueryStringUtils.clone( rMap );

        // scratchMap is reused for every cell. The reverse parameter is removed at the top of each
        // pass, so a value set for the selected cell does not leak into later cells' links.
        for( int i = 0; i < cells.length; i++ )
        {
            if( !( cells[i] instanceof OrderbyCell ) )
                continue;

            OrderbyCell ocell = (OrderbyCell) cells[i];

            String orderbyField = ocell.orderbyField;

            //build cell to sort this cell (alway set default order)
            scratchMap.remove( reverseParam );
            scratchMap.put( fieldParam, orderbyField );
            ocell.href = "?" + QueryStringUtils.buildQueryString(scratchMap);
            ocell.selected = false;
            ocell.reverseOrder = false;

            // With no orderbyN parameter, the first OrderbyCell is selected. Otherwise the first
            // cell whose field equals the parameter is selected. The null check keeps a later cell
            // with the same field from also being selected. If no cell matches, the method returns
            // null.
            if( ( null == field) &&
                ( ( null == QueryStringUtils.getParam(rMap, fieldParam) ) ||
                    QueryStringUtils.getParam(rMap, fieldParam).equals(orderbyField) ) )
            {
                // This is the first orderby cell part of query
                field = orderbyField;
                ocell.selected = true;
                // With no reverse parameter, the cell's default applies. Any value other than "1"
                // means forward order.
                if( null == QueryStringUtils.getParam(rMap, reverseParam) )
                {
                    reverse = ocell.defaultReverseOrder;
                }
                else
                    reverse = QueryStringUtils.getParam(rMap, reverseParam).equals("1");
                ocell.reverseOrder = reverse;
                // The selected cell's link toggles direction. Example: defaultReverseOrder false
                // with no parameter gives forward order, and the link carries "1". With
                // reverseOrder0=1, reverse differs from the default, so the plain link without the
                // parameter returns to forward order.
                if( reverse == ocell.defaultReverseOrder )
                {
                    // add reverse order param to href
                    scratchMap.put( reverseParam, reverse?"0":"1" );
                    ocell.href = "?" + QueryStringUtils.buildQueryString(scratchMap);
                }
            }
        }
        String orderbyString = field;
        // reverse can only become true for a selected cell, so null is never extended. Example:
        // field "name" reversed gives "name DESC".
        if( reverse )
            orderbyString += " DESC";
        return orderbyString;
    }

    /**
     * Quite a bit of work (relative to usual coding calues here) goes into
     * building tables of Cells and supporting orderby option.
     * This method will help reduce some of that effort.
     *
     * Use this method to before each new table is built to help configure
     * the OrderbyCells.
     * @param request HttpServletRequest returned by servlet method.
     * @param cells A list of cells build possibly containing OrderbyCells is
     *        to be sorted.
     *        Undesiredly, non-OrderbyCell Cells are skipped
     * @param tablenum This the index number of this table in the list of
     *        possible sortable tables.  Since the ordering criteria for
     *        sorting the table is passed via querystrings the table index is
     *        needed.
     *        <p>
     *        For the first sortable table in a webpage choose 0, the second
     *        choose 1, etc.
     * @return The String to use as the order by query.
     *         If the table is to be ordered then this method will
     *         return the field to order by otherwise it will return
     *         <code>null</code>
     */
    public static String orderWork( HttpServletRequest request,
                                    Cell [] cells,
                                    int tablenum )
        throws UnsupportedEncodingException
    {
        return orderWork(
                request.getParameterMap(),
                cells,
                tablenum );
    }

    /**
     * Quite a bit of work (relative to usual coding calues here) goes into
     * building tables of Cells and supporting orderby option.
     * This method will help reduce some of that effort.
     *
     * Use this method to before each new table is built to help configure
     * the OrderbyCells.
     * @param request HttpServletRequest returned by servlet method.
     * @param cells A list of cells build possibly containing OrderbyCells is
     *        to be sorted.
     *        Undesiredly, non-OrderbyCell Cells are skipped
     * @return The String to use as the order by query.
     *         If the table is to be ordered then this method will
     *         return the field to order by otherwise it will return
     *         <code>null</code>
     */
    public static String orderWork( HttpServletRequest request,
                                    Cell [] cells )
        throws UnsupportedEncodingException
    {
        // A lone sortable table uses index 0, that is, the parameters orderby0 and reverseOrder0.
        return orderWork(
                request.getParameterMap(),
                cells,
                0 );
    }
}
