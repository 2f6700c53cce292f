package kr.co.priretec.remonsdk.common;

/**
 * The user's age and gender ("F" or "M"), sent with each ad request.
 */
public class AdInfo {

	private int age = 0;
	private String gender = null;

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
