/*
 * Holds aggregate measure values for each tuple of field constraints in a mutable hash map. put
 * stores one Count, Sum, Min or Max value per tuple and measure. get returns stored values
 * directly and works out Average from the Sum and Count stored for the same field.
 */
package com.alvator.fact

import com.alvator.fact.Data.Value

import scala.collection.immutable.Map
import scala.collection.mutable.HashMap

object TupleSpace {

	trait Op
	object Count 		extends Op
	object Sum   		extends Op
	object Min   		extends Op
	object Max   		extends Op
	object Average	extends Op

	case class Measure(op:Op, field:String)

	/**
	 * Case-class equality makes tuples with equal constraint maps the same map key. Adding a tuple
	 * lets its values win on shared field names.
	 */
	case class Tuple(constraints:Map[String, Data.Value]) {
		val size = constraints.size
		def keys():Set[String] = constraints.keySet
		def + (d:Tuple):Tuple = new Tuple(constraints ++ d.constraints)
		def + (pair:(String, Data.Value)):Tuple = new Tuple(constraints + pair)
	}

	/**
	 * The tuple with no constraints.
	 */
	val Root = Tuple(Map.empty)
}

class TupleSpace {
	import TupleSpace._

	private val data = new HashMap[TupleSpace.Tuple, Map[Measure, Value]]()

	def put(t:Tuple, key:Measure, value:Data.Value) {
		// Averages are never stored, because get always builds them from Sum and Count.
		require(key.op != Average)
		data.get(t) match {
			// A second put for the same tuple and measure replaces the earlier value.
			case Some(map) => data += t -> (map + (key -> value))
			case None => data += t -> Map(key -> value)
		}
	}

	def get(t:Tuple, key:Measure):Option[Data.Value] = {
		// Numeric value of a measure as a double, if it holds a number
		def numeric(values:Map[Measure, Value], m:Measure):Option[Double] =
			values.get(m) match {
				case Some(Data.Long.Value(n)) => Some(n.doubleValue)
				case Some(Data.Double.Value(n)) => Some(n)
				case Some(Data.Decimal.Value(n)) => Some(n.doubleValue)
				case _ => None
			}

		key.op match {
			case Average =>
				// Sum 10 and Count 4 give 2.5. If either is missing or not numeric, the result is
				// None.
				for {
					values <- data.get(t)
					sum <- numeric(values, key.copy(op = Sum))
					count <- numeric(values, key.copy(op = Count))
				} yield Data.Double.Value(sum / count)

			case _ => data.get(t).flatMap(_.get(key))
		}
	}

	def getMap(t:Tuple):Option[Map[Measure, Value]] = data.get(t)

	/**
	 * A tuple with nothing stored gives an empty set.
	 */
	def getKeys(t:Tuple):Set[Measure] = data.get(t).map(_.keySet).getOrElse(Set.empty)
}
