package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * DiscoveredObjectGroup.java
 *
 * Represents a group  of "discovered objects" collected under a user-defined name for later
 * use in making external points.
 */
public class DiscoveredObjectGroup implements GroupLord {
    private String name;
    private List<DiscoveredObjectGroupMember> members = new ArrayList<DiscoveredObjectGroupMember>();
    /**
     * Only stored here; it is set from outside through the setter.
     */
    private boolean hasMemberWithDuplicatedReferenceName;

    /**
     * Gets the name of this group.
     * @return The name.
     */
    public String getName() {return name;}

    public void setNameInternal(String name) {this.name = name;}

    /**
     * Gets the list of members in this group. The list is returned an unmodifiable response.
     *
     * @return The {@link List} of {@link DiscoveredObjectGroupMember}s.
     */
    public List<DiscoveredObjectGroupMember> getMembers() {
        return Collections.unmodifiableList(members);
    }

    /**
     * Gets the list of objects that are members in this group.
     *
     * @return The {@link List} of {@link DiscoveredObject}s that are members.
     */
    public List<DiscoveredObject> getMemberObjects(){
        // Builds a new list on each call, in member order.
        final List<DiscoveredObject> returnedObjects = new ArrayList<DiscoveredObject>();
        ListUtil.forEach(members, new ListUtil.Operation<DiscoveredObjectGroupMember>() {
            public void operate(DiscoveredObjectGroupMember member) {
                returnedObjects.add(member.getDiscoveredObject());
            }
        });
        return returnedObjects;
    }

    /**
     * Is this DiscoveredObject a member of this group.
     *
     * @param object Finds this object as a member.
     * @return True if the object is a member, false otherwise.
     */
    public boolean isInGroup(DiscoveredObject object){
       return (getMember(object) != null);
    }

    /**
     * Internal use only.
     *
     * This method should not be called by external programs.
     * @exclude
     */
    DiscoveredObjectGroupMember addObjectInternal(DiscoveredObject object, GeneratorObjectInfo generatorObjectInfo){
        // Adding an object already in the group returns its existing member. The
        // generatorObjectInfo of the later call is then ignored.
        DiscoveredObjectGroupMember member = getMember(object);
        if (member == null){
            member = new DiscoveredObjectGroupMember(this, object, generatorObjectInfo);
            members.add(member);
        }
        return member;
    }

    /**
     * Copies the contents, so later changes to the caller's list do not affect the group.
     * Duplicates are not removed.
     */
    void setMembers(List<DiscoveredObjectGroupMember> members) {
        this.members.clear();
        this.members.addAll(members);
    }

    /**
     * Remove the objects from the group.
     *
     * @param objectsToRemove The objects to delete.
     * @return True if any objects were removed, false otherwise.
     */
    boolean removeObjectsInternal(List<DiscoveredObject> objectsToRemove){
        // Objects that are not members are skipped. The result is true if at least one was
        // removed.
        RemoveMembersOperation operation = new RemoveMembersOperation();
        ListUtil.forEach(objectsToRemove, operation);
        return operation.didRemoveMember;
    }

    /**
     * Whether this group has any members.
     *
     * @return True if the group has members, false otherwise.
     */
   public boolean hasMembers()
   {
       return !members.isEmpty();
   }

    private class RemoveMembersOperation implements ListUtil.Operation<DiscoveredObject> {
        private boolean didRemoveMember = false;

        public void operate(DiscoveredObject objectToRemove) {
            DiscoveredObjectGroupMember member = getMember(objectToRemove);
            if (member != null) {
                members.remove(member);
                didRemoveMember = true;
            }
        }
    }

    void removeMembersInternal(List<DiscoveredObjectGroupMember> objectsToRemove){
        members.removeAll(objectsToRemove);
    }

    void removeMemberInternal(DiscoveredObjectGroupMember objectToRemove){
        members.remove(objectToRemove);
    }

    @Override
    public String toString() {
        return "name='" + name + '\'' +
                " members=" + members.size();
    }

    public DiscoveredObjectGroupMember getMember(final DiscoveredObject object){
        return ListUtil.find(members, new ListUtil.Criteria<DiscoveredObjectGroupMember>(){
            public boolean matches(DiscoveredObjectGroupMember member){
                // Identity comparison: a distinct object with equal fields is not treated as a
                // member.
                return member.getDiscoveredObject() == object;
            }
        });
    }

    /**
     * Find the unique groups that contain the provided members.
     *
     * @param members The list of members to check.
     * @return A list of the unique parent groups for the provided members.
     */
    public static List<DiscoveredObjectGroup> getUniqueGroups(List<DiscoveredObjectGroupMember> members){
        // The map serves as a set of parent groups, keyed by equals. Result order does not follow
        // input order.
        HashMap<DiscoveredObjectGroup, Void> groupMap = new HashMap<DiscoveredObjectGroup, Void>();
        for (DiscoveredObjectGroupMember discoveredObjectGroupMember : members) {
            groupMap.put(discoveredObjectGroupMember.getParentGroup(), null);
        }
        return new ArrayList<DiscoveredObjectGroup>(groupMap.keySet());
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof DiscoveredObjectGroup))
            return false;

        DiscoveredObjectGroup otherGroup = (DiscoveredObjectGroup) otherObject;
        // Groups are equal when their names are equal. This group's name must be non-null.
        return name.equals(otherGroup.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public boolean hasMemberWithDuplicatedReferenceName() {
        return hasMemberWithDuplicatedReferenceName;
    }

    void setHasMemberWithDuplicatedReferenceName(boolean hasMemberWithDuplicatedReferenceName) {
        this.hasMemberWithDuplicatedReferenceName = hasMemberWithDuplicatedReferenceName;
    }
}
