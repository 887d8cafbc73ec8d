package com.htc.vpc.facade;

/**
 * Marks the facades FacadeManager hands out.
 */
public interface IFacade {
}
