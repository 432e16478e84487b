/*
 * Gives the Hero entity a DAO with AbstractBaseDAO's behaviour and no additions.
 */
package com.jalrevo.mlf.dao;

public class HeroDAO extends AbstractBaseDAO<Hero> {
}
