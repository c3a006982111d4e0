package model;

/**
 * Stand-in for the premium SDK's splash result; it carries nothing.
 */
public class SplashResult {
}
