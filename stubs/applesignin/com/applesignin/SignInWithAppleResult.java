/*
 * Stand-in for the Sign in with Apple library (com.applesignin is not served): the user an Apple sign-in gives.
 */
package com.applesignin;

public class SignInWithAppleResult {

    public static class Name {
        private final String firstName;
        private final String lastName;

        Name(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    public static class User {
        private final Name name;
        private final String email;

        User(Name name, String email) {
            this.name = name;
            this.email = email;
        }

        public Name getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        @Override
        public String toString() {
            return "{\"name\":{\"firstName\":\"" + name.firstName + "\",\"lastName\":\"" + name.lastName + "\"},\"email\":\"" + email + "\"}";
        }
    }
}
