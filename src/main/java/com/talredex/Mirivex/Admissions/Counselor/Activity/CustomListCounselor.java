package com.talredex.Mirivex.Admissions.Counselor.Activity;

/** The counselor list that the Admissions landing opens: the counselor grid of FindCounselor, from the row's feed. */
public class CustomListCounselor extends FindCounselor {
}
