package com.taldaro.luckydip.api;

public enum MessageType {
	WINNER_TEXT,
	LOSER_TEXT,
	/* Teasers */
	SECOND_HOUR_TEASER,
	FOURTH_HOUR_TEASER,
	SIXTH_HOUR_TEASER,
	
	/* Information and instruction */
	INFO,
	HELP,
	DAILY_QUESTION_QUOTA_REACHED,
	LAST_QUESTION_WRONG,
	LAST_QUESTION_CORRECT,
	CONTINUITY_CONFIRMATION,
	WELCOME_MESSAGE,
	CORRECT_ANSWER,
	WRONG_ANSWER,
	STOP_MESSAGE,
	WELCOME_BACK_MESSAGE,
	POINTS_REQUEST,
	RUSH_HOUR_START,
	REGISTRATION_FAILURE,
	REGISTER_FIRST,
	NO_MORE_QUESTIONS,
	WELCOME_BACK,
	BLACKLISTED,
	FIRST_TEASER,
	OTHER_TEASER,
	HIGH_TEASER,
	HAPPY_HOUR_WRONG_ANSWER,
	HAPPY_HOUR_CORRECT_ANSWER,
	HAPPY_HOUR_START,
	HAPPY_HOUR_STOP,
	WRONG_RESPONSE,
	CONFIRMATION_MESSAGE,
	CONTINUITY_MESSAGE_AFTER_AFTER_SET_OF_QUESTIONS,
	CONFIRM_FIRST,
	LANGUAGE_CHANGED,
	CANNOT_PLAY_DUE_TO_CAPPING,
	CHOOSE_LANGUAGE_FIRST,
	DAILY_CONFIRMATION,
	NAME_CHANGED,
	PRE_WELCOME_MESSAGE,
	POST_WELCOME_MESSAGE,
	PRE_SELECTION_NOTIFICATION,
	PLAY_TOMORROW_CAP_REACHED,
	INSUFFICIENT_BALANCE,
	TRIVIA_ENDED;
	
	/**
	 * Convenience method that return the relevant message type given a string
	 * @param langst string rep of the message type
	 * @return message type enumeration, or null if none matches
	 */
	public static MessageType get(String langst) {
		MessageType message_key = null;
		// Null or empty input returns null rather than throwing.
		if (langst == null || langst.isEmpty())
			return message_key;
		
			langst = langst.trim().toUpperCase();
			for (MessageType type : values())
				if (type.name().equals(langst)) message_key = type;

		return message_key;
	}
	
}
