/*
 * Represents a group, with an id, a name, a precedence and member Users, and converts it to and
 * from an XML fragment. toXml builds the element by string concatenation and hands each member to
 * User.toXml. fromXml reads the same child names from a JDOM Element and rebuilds members through
 * User.fromXml, so the two methods must change together.
 */
package com.belnovia.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Element;

public class Group {

    private long groupId;
    private String groupName;
    private int precedence;

    /**
     * May be null after the no-arg constructor; toXml treats null as no members, while fromXml
     * always sets a non-null list.
     */
    private List<User> members;


    public Group() {
    }

    public Group(long groupId, String groupName, int precedence, List<User> members) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.precedence = precedence;
        this.members = members;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public List<User> getMembers() {
        return members;
    }

    public void setMembers(List<User> members) {
        this.members = members;
    }

    /**
     * The group name is escaped here and the parser decodes it for fromXml, so names with markup
     * characters round-trip.
     */
    public String toXml(){
        // Only groupName is escaped, since id and precedence are numbers. Elements are separated
        // by spaces only, with no line breaks, and the tag names, including the lowercase groupid,
        // are the ones fromXml looks up.
        return  "                        <group>" +
                "                            <groupid>" + groupId + "</groupid>" +
                "                            <groupName>" + StringEscapeUtils.escapeXml11(groupName) + "</groupName>" +
                "                            <precedence>" + precedence + "</precedence>" +
                "                            <members>" + membersToXml() +
                "                            </members>" +
                "                        </group>" ;
    }

    /**
     * Null entries are reported on standard output and skipped, so the XML can hold fewer members
     * than the list.
     */
    private String membersToXml(){
        StringBuilder sb = new StringBuilder();
        if (members != null && !members.isEmpty()) {
            for (User u : members) {
                if (u == null) {
                    System.out.println("Members list contained a NULL user entry");
                }
                else {
                    sb.append(u.toXml());
                }
            }
        }
        return sb.toString();
    }

    public static Group fromXml(Element groupElement) throws IOException {
        Group group = new Group();
        // groupid, groupName, precedence and members must all be present: getChild returns null
        // for a missing child, so getValue throws NullPointerException, and non-numeric text
        // throws NumberFormatException.
        group.setGroupId(Long.parseLong(groupElement.getChild("groupid").getValue()));
        group.setGroupName(groupElement.getChild("groupName").getValue());
        group.setPrecedence(Integer.parseInt(groupElement.getChild("precedence").getValue()));

        group.setMembers(processMembers(groupElement.getChild("members")));

        return group;
    }

    private static List<User> processMembers(Element membersListElement) throws IOException {
        ArrayList<User> users = new ArrayList<>();

        // Every child of members is parsed as a User whatever its tag name; an empty members
        // element gives an empty list.
        for(Element membersElement : membersListElement.getChildren()){
            users.add(User.fromXml(membersElement));
        }

        return users;
    }
}
