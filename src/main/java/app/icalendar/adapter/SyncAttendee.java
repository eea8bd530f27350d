/*
 * Wraps one ATTENDEE property of a VEvent so sync code can match it against other attendee
 * entries, copy from them and write it back into the event. The four static maps convert the
 * integer status and role codes of AttendeeEntry to and from the PARTSTAT and ROLE parameter text.
 * Loading from a property parses the email, CN, PARTSTAT and ROLE; copyFrom takes all fields from
 * another entry and sets needsUpdate. applyChanges then adds, updates or removes the property, but
 * only while the syncAttendees setting is on. Entries are identified by email alone.
 */
package app.icalendar.adapter;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

import app.settings.CalDavSyncAdapter;
import app.source.CalendarSource;
import app.source.info.AttendeeEntry;
import encoding.ContentLineException;
import mail.mime.Property;
import util.log.Logger;
import exceptions.CalendarParseException;
import exceptions.InvalidComponentException;
import exceptions.MissingPropertyException;
import exceptions.SyntaxException;

/**
 * Represents an attendee of a VEvent for synchronisation.
 */
public class SyncAttendee implements AttendeeEntry {
	/**
	 * Status, role and rsvp flag are Integers so they can be null after copyFrom; applyChanges
	 * skips the PARTSTAT and ROLE parameters when their field is null.
	 */
	private Integer partStatus;
	private Integer role;
	private Integer rsvpFlag;
	private Property property;
	private VEvent event;
	private int syncState;
	/**
	 * Matches a mailto prefix in any letter case, with group 1 holding the address; find() is
	 * unanchored, so the prefix may appear anywhere in the value.
	 */
	private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	public boolean markedForRemoval = false;
	public boolean needsUpdate = false;
	private String commonName;
	private String email;

	/**
	 * Code-to-text maps used when writing; status code 0 maps to null, which applyChanges replaces
	 * with the name for code 3.
	 */
	private static final Map<Integer, String> partstatNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> roleNames = new HashMap<Integer, String>();
	static {
		partstatNames.put(1, "ACCEPTED");
		partstatNames.put(2, "DECLINED");
		partstatNames.put(3, "NEEDS-ACTION");
		partstatNames.put(4, "TENTATIVE");
		partstatNames.put(0, null);

		roleNames.put(0, "REQ-PARTICIPANT");
		roleNames.put(2, "OPT-PARTICIPANT");
		roleNames.put(1, "REQ-PARTICIPANT");
	}

	/**
	 * Text-to-code maps used when loading; lookups use upper-cased parameter values, so the keys
	 * are upper case.
	 */
	private static final Map<String, Integer> partstatCodes = new HashMap<String, Integer>();
	private static final Map<String, Integer> roleCodes = new HashMap<String, Integer>();
	static {
		partstatCodes.put("ACCEPTED", 1);
		partstatCodes.put("DECLINED", 2);
		partstatCodes.put("NEEDS-ACTION", 3);
		partstatCodes.put("TENTATIVE", 4);
		partstatCodes.put(null, 0);

		roleCodes.put("NON-PARTICIPANT", 0);
		roleCodes.put("OPT-PARTICIPANT", 2);
		roleCodes.put("REQ-PARTICIPANT", 1);
	}

	/**
	 * Builds an attendee from an AttendeeEntry source. loadFrom overwrites the defaults set first. Any
	 * other source throws IOException.
	 */
	public SyncAttendee(CalendarSource source, VEvent event) throws Exception {
		// Defaults are status 3 and role 1, but copyFrom then replaces every attendee field with
		// the source's values, nulls included.
		super();
		this.partStatus = 3;
		this.rsvpFlag = null;
		this.role = 1;
		if (!this.isCompatible(source)) {
			throw new IOException("incompatible syncClass");
		}
		// Sync state 6 makes applyChanges write the attendee and makes releaseResources keep its
		// references.
		this.syncState = 6;
		this.event = event;
		this.copyFrom(source);
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee created: " + this.commonName + "   " + this.email + "    " + this.partStatus + "   " + this.rsvpFlag + "   " + this.role);
	}

	public SyncAttendee(VEvent event, Property property, int syncState) throws InvalidComponentException, ContentLineException, ParseException {
		super();
		this.partStatus = 3;
		this.rsvpFlag = null;
		this.role = 1;
		this.property = property;
		this.event = event;
		this.syncState = syncState;

		// The property value is the first choice for the email; a non-empty EMAIL parameter takes
		// its place.
		this.email = ((TextEntity) this.property).getValue();
		try {
			final String emailInParameter = ((TextEntity) this.property).getParameter("EMAIL");
			if (!TextUtils.isEmpty(emailInParameter)) {
				this.email = emailInParameter;
			}
		} catch (MissingPropertyException e) {
			e.printStackTrace();
		}
		Matcher emailMatcher = MAILTO_PATTERN.matcher(this.email);
		if (emailMatcher.find()) {
			this.email = emailMatcher.group(1);
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "stripped mailto scheme: " + this.email);
		}
		try {
			this.commonName = ((TextEntity) this.property).getParameter("CN");
		} catch (MissingPropertyException e) {
			// A missing CN becomes an empty string rather than null.
			this.commonName = "";
		}
		try {
			final String partstat = ((TextEntity) this.property).getParameter("PARTSTAT");
			if (partstat != null) {
				// A known value such as accepted is upper-cased and maps to 1; an unknown value
				// maps to null and falls back to 3 below.
				this.partStatus = SyncAttendee.partstatCodes.get(partstat.toUpperCase());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.partStatus == null) {
			this.partStatus = 3;
		}
		try {
			final String attendeeRole = ((TextEntity) this.property).getParameter("ROLE");
			if (attendeeRole != null) {
				// Role uses the same lookup; an unknown role text falls back to 1 below.
				this.role = SyncAttendee.roleCodes.get(attendeeRole.toUpperCase());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.role == null) {
			this.role = 1;
		}
		// Every attendee loaded from a property gets rsvp flag 1, whatever its RSVP parameter
		// says.
		this.rsvpFlag = 1;
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", property.toString());
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + this.commonName + "   " + this.email + "    " + this.partStatus + "   " + this.rsvpFlag + "   " + this.role);
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getVersionOf(String syncId) {
		return null;
	}

	protected boolean isCompatible(CalendarSource source) {
		if (source instanceof AttendeeEntry) {
			return true;
		}
		return false;
	}

	/**
	 * AttendeeEntry getters carry attendee fields: the type is the role, the relationship the rsvp
	 * flag.
	 */
	@Override
	public Integer getType() {
		return this.role;
	}

	@Override
	public void copyFrom(CalendarSource source) throws Exception {
		if (this.isCompatible(source)) {
			AttendeeEntry evaluationSource = (AttendeeEntry) source;
			this.commonName = evaluationSource.getName();
			this.email = evaluationSource.getEmail();
			this.role = evaluationSource.getType();
			this.partStatus = evaluationSource.getStatus();
			this.rsvpFlag = evaluationSource.getRelationship();
			// Marking the entry as changed makes the next applyChanges write these values.
			this.needsUpdate = true;
		}

	}

	@Override
	public boolean hasFeature(int flag) {
		return (0 & flag) == flag; // this is not false!
	}

	public boolean applyChanges() throws IllegalAccessException, InstantiationException, CalendarParseException, SyntaxException, MissingPropertyException {
		// With attendee sync off, nothing is changed and the pending flags are left as they are.
		if (!CalDavSyncAdapter.syncAttendees) {
			return false;
		}
		// Removal needs both flags, and markForRemoval sets both; the property reference is
		// cleared so it cannot be removed twice.
		if (this.markedForRemoval && this.needsUpdate) {
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "removing Attendee " + this.email);
			if (this.event != null && this.property != null) {
				this.event.removeProperty(this.property);
				this.property = null;
			}
			this.needsUpdate = false;
			return true;
		} else if ((this.needsUpdate || this.syncState == 6) && this.event != null && this.email != null) {
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "updating attendee " + this.email);
			if (this.property == null) {
				this.property = VEvent.create("", "ATTENDEE", MAILTO_PATTERN.matcher(this.email).find() || !this.email.contains("@") ? this.email : "mailto:" + this.email);
				this.event.addProperty((VCalendarEntity) this.property);
			}
			// CN is left out when it is null or identical to the email.
			if (this.commonName != null && !TextUtils.equals(this.commonName, this.email)) {
				((VCalendarEntity) this.property).setParameter("CN", this.commonName);
			}
			if (this.partStatus != null) {
				String partstat = SyncAttendee.partstatNames.get(this.partStatus);
				// Codes with no name, such as 0, are written as the name for code 3.
				if (partstat == null) {
					partstat = SyncAttendee.partstatNames.get(3);
				}
				((VCalendarEntity) this.property).setParameter("PARTSTAT", partstat);
			}
			if (this.role != null) {
				String role = SyncAttendee.roleNames.get(this.role);
				if (role == null) {
					// An unmapped role code is written as the name for code 1.
					role = SyncAttendee.roleNames.get(1);
				}
				((VCalendarEntity) this.property).setParameter("ROLE", role);
			}
			((VCalendarEntity) this.property).setParameter("RSVP", "TRUE");
			// RSVP was just set to TRUE whatever rsvpFlag holds; clearing needsUpdate and moving
			// to sync state 1 stops further writes until the entry changes again.
			this.needsUpdate = false;
			this.syncState = 1;
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", this.property.toString());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSameContent(CalendarSource source) throws Exception {
		if (!this.isSameEntity(source)) {
			return false;
		}
		AttendeeEntry evaluateSource = (AttendeeEntry) source;
		// Name, role and status are compared with null-safety, while the rsvp flag is not
		// compared; the email is already covered by the sync id.
		return TextUtils.equals(evaluateSource.getName(), this.commonName)
				&& ((this.role != null && this.role.equals(evaluateSource.getType())) || (this.role == null && evaluateSource.getType() == null))
				&& ((this.partStatus != null && this.partStatus.equals(evaluateSource.getStatus())) || (this.partStatus == null && evaluateSource.getStatus() == null));
	}

	@Override
	public boolean isSameEntity(CalendarSource source) throws Exception {
		return this.isCompatible(source) && this.getSyncId().equals(source.getSyncId());
	}

	@Override
	public String getName() {
		return this.commonName;
	}

	@Override
	public Integer getStatus() {
		return this.partStatus;
	}

	@Override
	public int getSyncState() {
		return this.syncState;
	}

	public void markForRemoval() {
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "mark Attendee for removal");
		this.markedForRemoval = true;
		// needsUpdate is also set so the removal branch of applyChanges fires and releaseResources
		// keeps the references until then.
		this.needsUpdate = true;
	}

	@Override
	public String getEmail() {
		return this.email;
	}

	@Override
	public boolean releaseResources() {
		// References are kept while a write or a removal is pending, because applyChanges needs
		// them.
		if (this.needsUpdate || this.syncState == 6) {
			return false;
		}
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "releasing unused resources");
		this.property = null;
		this.event = null;
		return true;
	}

	@Override
	public Integer getRelationship() {
		return this.rsvpFlag;
	}

	@Override
	public String getSyncId() throws Exception {
		// The id is the class prefix followed by the email, so a null email yields a prefix ending
		// in null.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + this.email;
	}

}
