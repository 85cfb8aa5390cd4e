package com.facebook.react.uimanager;

/**
 * Stand-in for React Native's ViewManager (the host, React Native, can't run here): the type of a
 * native view that a package offers to JavaScript. No package in the tree offers one.
 */
public abstract class ViewManager {
}
