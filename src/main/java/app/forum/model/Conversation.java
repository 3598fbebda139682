package app.forum.model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation; extras holds each participant's details, keyed by user name. */
public class Conversation {
	public String id;
	public String title;
	public String username;
	public Date date;
	public HashMap<String, Object> extras;
}
