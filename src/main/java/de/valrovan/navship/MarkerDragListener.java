package de.valrovan.navship;

import O1.c_2;

import Q1.l_2;

/**
 * Every callback is empty, so registering this listener adds no behaviour.
 */
class MarkerDragListener implements c_2.k_2{
    final MainActivity activity;

    MarkerDragListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void c(l_2 marker) {
    }

    @Override
    public void g(l_2 marker) {
    }

    @Override
    public void j(l_2 marker) {
    }

}
