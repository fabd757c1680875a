/*
 * Holds a home-screen group's optional header title and its items.
 */
package uk.co.lanbetro.core.modules.home

class HomeScreenGroup(val title: String?, val items: Array<HomeScreenItem>)
