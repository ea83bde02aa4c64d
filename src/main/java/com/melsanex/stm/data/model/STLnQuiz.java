package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz container class to represent questions and their associated set of answers
 * 
 */
public class STLnQuiz
{
	public static final String ANSWERS = "answers";
	public static final String ANSWER_ID = "answerId";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String ID = "id";
	public static final String USER_NAME = "userName";
	public static final String SEQUENCE = "sequence";
	public static final String TEXT = "text";
	public static final String QUESTION_ID = "questionId";
	public static final String QUESTIONS = "questions";
	public static final String TOKEN = "token";
	public static final String EMAIL = "email";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String ERROR_CODE = "errorCode";

	String mTransactionId;
	ArrayList<STQuizItem> mQuestions;

	String mFirstName;
	String mLastName;
	String mUsername;
	String mToken;
	String mEmail;
	int mErrorCode;

	ArrayList<Integer> mResponses;

	public STLnQuiz()
	{
		// Names and email start empty, but username and token stay null until set.
		mFirstName = "";
		mLastName = "";

		mEmail = "";

		mQuestions = new ArrayList<STQuizItem>();
		mResponses = new ArrayList<Integer>();
	}

	public String getTransactionId()
	{
		return mTransactionId;
	}

	public void setTransactionId(String transactionId)
	{
		mTransactionId = transactionId;
	}

	public void addQuestion(STQuizItem item)
	{
		mQuestions.add(item);
	}

	public STQuizItem getQuestion(int position)
	{
		return mQuestions.get(position);
	}

	public int getQuestionsCount()
	{
		return mQuestions.size();
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public void setFirstName(String newValue)
	{
		mFirstName = newValue;
	}

	public void setLastName(String newValue)
	{
		mLastName = newValue;
	}

	/**
	 * Stores, at the given position, the index of the answer chosen for that question
	 */
	public void addResponse(int position, int accepted)
	{
		// Replaces any earlier answer at this position, padding skipped positions with null. A negative
		// position throws IndexOutOfBoundsException. Entry i must belong to question i, because
		// getJSONResponse reads mResponses.get(i).
		while(mResponses.size() <= position)
		{
			mResponses.add(null);
		}
		mResponses.set(position, accepted);
	}

	/**
	 * Method to create an object instance from the JSON representation
	 * 
	 * @param jSubData - JSON object representation of this class
	 * @return The newly created object
	 * @throws EPOCJSONException if the JSON cannot be parsed
	 */
	public static STLnQuiz objectFromJSON(final JSONObject jSubData) throws EPOCJSONException
	{
		try
		{
			STLnQuiz revQuiz = new STLnQuiz();

			// A missing transaction id, questions array or item field aborts the whole parse with
			// EPOCJSONException. Nothing partial is returned.
			revQuiz.setTransactionId((jSubData.getString(TRANSACTION_ID).toString()));

			JSONArray jSubDataQuestions = jSubData.getJSONArray(QUESTIONS);

			for(int i = 0; i < jSubDataQuestions.length(); i++) 
			{

				JSONObject jSubDataQuestion = jSubDataQuestions.getJSONObject(i);
				STQuizItem quecreated = new STQuizItem();
				quecreated.setId(jSubDataQuestion.getString(ID));
				quecreated.setSeq(jSubDataQuestion.getInt(SEQUENCE));
				quecreated.setText(jSubDataQuestion.getString(TEXT));
				JSONArray jSubDataQuestionAnswers = jSubDataQuestion.getJSONArray(ANSWERS);

				// Answers are kept in array order. Their sequence values are stored but not used
				// for ordering, and response indexes refer to this order.
				for(int j = 0; j < jSubDataQuestionAnswers.length(); j++)
				{
					JSONObject jSubDataAnswer =  jSubDataQuestionAnswers.getJSONObject(j);
					STQuizItem answercreated = new STQuizItem();
					answercreated.setId(jSubDataAnswer.getString(ID));
					answercreated.setSeq(jSubDataAnswer.getInt(SEQUENCE));
					answercreated.setText(jSubDataAnswer.getString(TEXT));

					quecreated.addSubItem(answercreated);
				}
				revQuiz.addQuestion(quecreated);
			}
			return revQuiz;
		}
		catch (JSONException e)
		{
			throw new EPOCJSONException(e, 0, "STLnQuiz", "objectFromJSON");
		}
	}

	/**
	 * Returns a JSONObject with the transaction id and all the questions, each with
	 * its id, sequence, text and array of answers (id, sequence, text).
	 * @return the built JSONObject, or null on error
	 */
	public JSONObject getJSON()
	{
		JSONObject jSubData = new JSONObject();
		JSONObject jSubDataInner = null;

		try
		{
			// build the question for JSON
			jSubData.put(TRANSACTION_ID, String.valueOf(mTransactionId));

			JSONArray jArrayQues = new JSONArray();

			for(STQuizItem question : mQuestions)
			{
				jSubDataInner = new JSONObject();
				jSubDataInner.put(ID, question.getId());
				jSubDataInner.put(SEQUENCE, question.getSeq());
				jSubDataInner.put(TEXT, question.getText());
				JSONArray jArrayAns = new JSONArray();

				for(STQuizItem answer : question.getSubItems())
				{
					JSONObject jSubDataInnerAns = new JSONObject();
					jSubDataInnerAns.put(ID, answer.getId());
					jSubDataInnerAns.put(SEQUENCE, answer.getSeq());
					jSubDataInnerAns.put(TEXT, answer.getText());
					jArrayAns.put(jSubDataInnerAns);
				}
				jSubDataInner.put(ANSWERS, jArrayAns);
				jArrayQues.put(jSubDataInner);
			}

			jSubData.put(QUESTIONS, jArrayQues);
		}
		catch(JSONException e)
		{
			EPOCLogger.e("STLnQuiz", "Error in parsing JSONObject in getJSON()", e);
			// Returns null on error, so callers must check the result.
			jSubData = null;
		}

		return jSubData;
	}

	/**
	 * Builds a JSONObject with the user data, the transaction id and, for each
	 * question, its id together with the id of the chosen answer.
	 * @return the filled out JSONObject
	 */
	public JSONObject getJSONResponse() throws EPOCJSONException
	{
		JSONObject jSubData = new JSONObject();

		try
		{
			jSubData.put(FIRST_NAME, mFirstName);
			jSubData.put(LAST_NAME, mLastName);
			jSubData.put(USER_NAME, mUsername);
			jSubData.put(TOKEN, mToken);

			jSubData.put(EMAIL, mEmail);

			// build the answers for JSON
			jSubData.put(TRANSACTION_ID, mTransactionId);

			// With no questions, the answers key is left out entirely.
			if(!mQuestions.isEmpty())
			{
				JSONArray jArrayAnswers = new JSONArray();

				for(int i = 0; i < mQuestions.size(); i++)
				{
					STQuizItem question = mQuestions.get(i);
					JSONObject jSubDataResponse = new JSONObject();
					jSubDataResponse.put(QUESTION_ID, question.getId());
					// The response is an index into the question's answer list, not an answer id.
					// For example, response 2 sends the id of the third answer. A missing response
					// or an out-of-range index throws an uncaught runtime exception.
					jSubDataResponse.put(ANSWER_ID, question.getSubItems().get(mResponses.get(i).intValue()).getId());

					jArrayAnswers.put(jSubDataResponse);
				}
				jSubData.put(ANSWERS, jArrayAnswers);
			}
		}
		catch (JSONException e)
		{
			throw new EPOCJSONException(e, 0, "STLnProfileData", "asJSONObject");
		}
		return jSubData;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String mEmail)
	{
		this.mEmail = mEmail;
	}

	public String getToken()
	{
		return mToken;
	}

	public void setToken(String token)
	{
		// The token is stored upper-cased. A null value throws NullPointerException.
		this.mToken = token.toUpperCase();
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		this.mUsername = username;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public void setErrorCode(int mErrorCode)
	{
		this.mErrorCode = mErrorCode;
	}
}
