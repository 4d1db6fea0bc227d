package com.norteren.app.service;

import com.norteren.app.List;

/**
 * The features list of a Service.
 */
public class Features extends List {
}
