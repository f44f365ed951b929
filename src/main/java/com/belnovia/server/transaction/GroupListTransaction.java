/*
 * groupList starts null and has only a setter; wAuthImpl.groupList supplies the names, which the
 * database returns ordered by name.
 */
package com.belnovia.server.transaction;

import java.util.List;

/**
 * REST only (wAuthRest /groupList): the request carries nothing, the reply the names of all
 * groups as {groupList:[name]}.
 */
public class GroupListTransaction {

    private List<String> groupList;

    public GroupListTransaction() {
    }

    /**
     * @param groupList the groupList to set
     */
    public void setGroupList(List<String> groupList) {
        this.groupList = groupList;
    }
}
