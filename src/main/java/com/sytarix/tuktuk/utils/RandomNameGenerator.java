/*
 * Builds a nickname by joining a random adjective, a random animal and a number, each drawn
 * independently from one shared Random.
 */
package com.sytarix.tuktuk.utils;

import java.util.Random;

/** A random nickname: an adjective, an animal and a number. */
public class RandomNameGenerator {
    private static final String[] ADJECTIVES = {"Happy", "Quiet", "Brave", "Lucky", "Sunny", "Clever", "Gentle", "Swift"};
    private static final String[] ANIMALS = {"Panda", "Otter", "Falcon", "Tiger", "Koala", "Dolphin", "Fox", "Owl"};
    private final Random random = new Random();

    public String getRandomName() {
        // nextInt(900) gives 0..899, so the suffix always has three digits, 100..999, as in
        // "HappyPanda100".
        return ADJECTIVES[random.nextInt(ADJECTIVES.length)] + ANIMALS[random.nextInt(ANIMALS.length)] + (random.nextInt(900) + 100);
    }
}
