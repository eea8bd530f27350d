/*
 * Declares one check: whether the holder has a given privilege from a fixed enumeration.
 */
package dav.privileges;

public interface PrivilegeHolder {
    public static enum Privilege {
        write,
        write_content,
        write_properties,
        write_acl,
        read,
        read_current_user_privilege_set,
        read_free_busy,
        read_acl,
        unlock,
        bind,
        unbind,
        all
    }

    boolean hasPrivilege(Privilege privelege);

}
