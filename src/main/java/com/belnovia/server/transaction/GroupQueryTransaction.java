/*
 * Carries a group query and its answer as an XML transaction of type 18: the requested group
 * names, a map from each name to its Group or null, and an error code. The element constructor
 * rebuilds all three, and toXml writes them back in the same layout, escaping group names but
 * writing the error code as it stands.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class GroupQueryTransaction implements WiKIDTransaction {

    private static final Logger logger = LogManager.getLogger();
    public static final int SUCCESS = 0;
    public static final int INVALID_GROUP = 1;
    public static final int SERVER_ERROR = 2;
    public static final int type = 18;
    private String error_code;
    
    private List<String> groupNames = new ArrayList<String>();
    /**
     * Null until set or read from XML; toXml writes null like an empty map, so it reads back as an
     * empty map.
     */
    private Map<String, Group> groups;

    public GroupQueryTransaction() {
    }

    public GroupQueryTransaction(Element dataElement) throws IOException {
        this.groupNames = groupNamesFromXml(dataElement.getChild("group-query"));
        this.groups = groupsFromXml(dataElement.getChild("group-query-result"));
        this.error_code = dataElement.getChild("error-code").getValue();
    }
    
    private Map<String, Group> groupsFromXml(Element child) throws IOException {
        // A LinkedHashMap keeps entries in document order, which getGroup and toXml follow; a
        // repeated group-name replaces the earlier Group but keeps its first position.
        HashMap<String, Group> groupMap = new LinkedHashMap<String, Group>();
        String name;
        Group group;
        for (Element el : child.getChildren()) {
            name = el.getChild("group-name").getValue();
            // An entry with no group element maps its name to null, and groupQueryResultToXml
            // writes it back with only the name, so the null survives a round trip.
            if (el.getChild("group") == null) {
                group = null;
            } else {
                group = Group.fromXml(el.getChild("group"));
            }
            
            groupMap.put(name, group);
        }
        return groupMap;
    }
    
    private List<String> groupNamesFromXml(Element groupListElement) {
        List<String> groupNames = new ArrayList<String>();        
        // Takes the text of every child, whatever its tag.
        for (Element el : groupListElement.getChildren()) {
            groupNames.add(el.getValue());
        }
        return groupNames;
    }

    /**
     * Returns the first value in the map's iteration order, which for a map read from XML is the
     * first result entry; null comes back both for an empty map and for a first entry without a
     * Group.
     */
    public Group getGroup() {
        for (Group g : groups.values()) {
            return g;
        }
        return null;
    }

    public Map<String, Group> getGroups() {
        return groups;
    }    
    
    public void setGroupName(String group) {
        // Appends, so names added earlier are kept.
        this.groupNames.add(group);
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }
    
    public void setGroups(Map<String, Group> groups) {
        this.groups = groups;
    }
    
    public List<String> getGroupNames() {
        return groupNames;
    }

    /**
     * @return the error_code
     */
    public String getError_code() {
        return error_code;
    }
    /**
     * @param error_code the error_code to set
     */
    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    @Override
    public String toXml() {
        return "<transaction><type>" + this.type + "</type>"
                + "<data>"
                + "<group-query>" + groupQueryToXml() + "</group-query>"
                + "<group-query-result>" + groupQueryResultToXml() + "</group-query-result>"
                + "<error-code>" + error_code + "</error-code>"
                + "</data></transaction>" + "\n";
    }

    private String groupQueryResultToXml() {
        StringBuilder sb;
        if (this.groups == null || this.groups.isEmpty()) {
            return "";
        }
        sb = new StringBuilder();
        for (String groupName : groups.keySet()) {
            sb.append("<group>");
            // Each entry is written as a group element with the escaped name and then the Group's
            // own XML, the shape groupsFromXml reads back.
            sb.append("<group-name>").append(StringEscapeUtils.escapeXml11(groupName)).append("</group-name>");
            Group g = groups.get(groupName);
            sb.append(g == null ? "" : g.toXml());
            sb.append("</group>");
        }
        return sb.toString();
    }

    private String groupQueryToXml() {
        StringBuilder sb;
        if (this.groupNames == null || this.groupNames.isEmpty()) {
            return "";
        }
        sb = new StringBuilder();
        for (String groupName : groupNames) {
            sb.append("<group-name>").append(StringEscapeUtils.escapeXml11(groupName)).append("</group-name>");
        }
        return sb.toString();
    }
}
