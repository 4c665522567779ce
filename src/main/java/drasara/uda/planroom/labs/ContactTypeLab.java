/*
 * Holds the ContactType list in memory behind a lazily created singleton; setContactTypes replaces
 * the whole list, and getContactTypeById searches it.
 */
package drasara.uda.planroom.labs;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.ContactType;

public class ContactTypeLab {
    private static ContactTypeLab sContactTypeLab;
    private static List<ContactType> sContactTypes;

    public static ContactTypeLab get() {   // singleton pattern
        if (sContactTypeLab == null) {                             // singleton pattern
            sContactTypeLab = new ContactTypeLab();             // singleton pattern
        }
        return sContactTypeLab;                                     // singleton pattern
    }
    public void setContactTypes(List<ContactType> contactTypes) {
        // Stores the caller's own list object, so later changes the caller makes to that list show
        // up here.
        sContactTypes = contactTypes;
    }
    public List<ContactType> getContactTypes() {
        if(sContactTypes == null) {
            sContactTypes = new ArrayList<>();
        }
        return sContactTypes;
    }
    /**
     * Linear scan returning the first type whose id equals the argument, or null if none does. The
     * list must already be set, or created by getContactTypes, because a null list throws here.
     */
    public ContactType getContactTypeById(Integer id) {
        ContactType contactType = null;
        for(ContactType type : sContactTypes) {
            if(type.getId().equals(id)) {
                contactType = type;
                break;
            }
        }
        return contactType;
    }

}
